package com.fennobex.clavier

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the keyboard's synthesised audio and video to other apps.
 *
 * Which file names it accepts and what type they are is decided by `SharedVoiceFiles`.
 */
class VoiceFileProvider : ContentProvider() {

    /**
     * Nothing to prepare, because every request resolves its file afresh.
     */
    override fun onCreate(): Boolean = true

    /** The cached file a URI names, or null when the URI names nothing served here. */
    private fun fileFor(uri: Uri): Pair<File, SharedVoiceKind>? {
        val base = context ?: return null
        // Exactly one path segment. A URI with none, or with a subfolder such as "a/b", names
        // nothing.
        val name = uri.pathSegments.singleOrNull() ?: return null
        // The name alone picks the folder. A name SharedVoiceFiles does not recognise is never
        // looked up on disk.
        val kind = SharedVoiceFiles.kindOf(name) ?: return null
        // A missing file or a directory yields null. openFile then throws FileNotFoundException,
        // and query and getType return null.
        return File(File(base.cacheDir, kind.directory), name).takeIf { it.isFile }?.let { it to kind }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The keyboard only ever reads. Refusing "w"/"rw" means a malformed URI from another
        // app cannot truncate or modify the dictation.
        if (mode != "r") throw SecurityException("voice files are read-only")
        val (file, _) = fileFor(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = fileFor(uri)?.first?.name?.let(SharedVoiceFiles::mimeTypeOf)

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        // Only the display name and size are known.
        val (file, _) = fileFor(uri) ?: return null
        val all = mapOf<String, Any?>(
            OpenableColumns.DISPLAY_NAME to file.name,
            OpenableColumns.SIZE to file.length(),
        )
        // Requested columns other than these two are dropped instead of failing, and a null
        // projection returns both. For example, asking for [_data, _size] yields only _size.
        val columns = (projection ?: all.keys.toTypedArray()).filter { it in all }.toTypedArray()
        // A single row whose values follow the order of columns.
        return MatrixCursor(columns, 1).apply { addRow(columns.map { all[it] }) }
    }

    /**
     * Other apps can only read. Insert, update and delete always throw.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    /**
     * Only file.name goes into the URI. The file must sit in the folder its kind names, or fileFor
     * will not find it.
     */
    companion object {
        /** `content://<package>.voice/<file>` */
        fun uriFor(context: Context, file: File): Uri =
            Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("${context.packageName}.voice")
                .appendPath(file.name)
                .build()

        /** The directory shared translations are written to. */
        fun voiceDir(context: Context): File = File(context.cacheDir, SharedVoiceKind.TRANSLATION.directory)
    }
}
