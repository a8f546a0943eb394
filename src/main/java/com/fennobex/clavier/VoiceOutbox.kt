package com.fennobex.clavier

import android.content.Context
import com.fennobex.clavier.translation.Language
import com.fennobex.clavier.translation.SpeechAudio
import com.fennobex.clavier.translation.SpeechVideo
import java.io.File

/**
 * Writes synthesised speech where other apps may read it.
 *
 * Only one translation is ever kept, and it lives under [SharedVoiceKind.TRANSLATION] — the
 * folder [VoiceFileProvider.voiceDir] names — so sending dictations cannot sprawl a directory
 * of audio. The bytes we keep are deleted as soon as the next dictation arrives.
 */
class VoiceOutbox(private val context: Context) {

    /** Stores [audio] for [language] and returns the file to share. */
    fun write(audio: SpeechAudio, language: Language): File =
        write(language = language, extension = audio.format.extension, bytes = audio.bytes)

    /** Stores a rendered video take. */
    fun writeVideo(video: SpeechVideo, language: Language): File =
        write(language = language, extension = "mp4", bytes = video.bytes)

    /** Stores [bytes] for [language], removing whatever was shared before, and returns the file. */
    private fun write(language: Language, extension: String, bytes: ByteArray): File {
        // The result of mkdirs is not checked. If the folder cannot be made, the failure surfaces
        // at writeBytes.
        val dir = VoiceFileProvider.voiceDir(context).apply { mkdirs() }

        // One take at a time: keeping older ones around only invites sending an old sentence
        // by accident.
        dir.listFiles()?.forEach { it.delete() }

        // Language and the millisecond clock go into the name, so successive takes get different
        // names and URIs.
        val file = File(dir, SharedVoiceFiles.translationFileName(language, System.currentTimeMillis(), extension))
        // Overwrites any file of that name. On an IOException the earlier take is already gone.
        file.writeBytes(bytes)
        return file
    }
}
