package com.fennobex.clavier

import android.provider.OpenableColumns
import com.fennobex.clavier.translation.Language
import com.fennobex.clavier.translation.SpeechAudio
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class VoiceFileProviderTest {
    @Test
    fun `serves the shared voice file read-only and nothing else`() {
        val app = RuntimeEnvironment.getApplication()
        val resolver = app.contentResolver
        val audio = byteArrayOf(1, 2, 3)
        val file = VoiceOutbox(app).write(SpeechAudio(audio), Language.FRENCH)
        val uri = VoiceFileProvider.uriFor(app, file)
        assertEquals("content://com.fennobex.clavier.voice/${file.name}", uri.toString())

        assertArrayEquals(audio, resolver.openInputStream(uri)!!.use { it.readBytes() })
        assertEquals("audio/mpeg", resolver.getType(uri))
        resolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(file.name, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(3L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // Unknown columns are dropped, not failed on.
        resolver.query(uri, arrayOf("_data", OpenableColumns.SIZE), null, null, null)!!.use {
            assertEquals(listOf(OpenableColumns.SIZE), it.columnNames.toList())
        }
        assertThrows(SecurityException::class.java) { resolver.openFileDescriptor(uri, "w") }
        assertArrayEquals(audio, file.readBytes())

        // A name the keyboard never gives, and one it gives but that isn't there.
        for (name in listOf("notes.txt", "traduction-fr-1.mp3")) {
            val other = uri.buildUpon().path(name).build()
            assertNull(resolver.getType(other))
            assertNull(resolver.query(other, null, null, null, null))
            assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(other) }
        }
    }
}
