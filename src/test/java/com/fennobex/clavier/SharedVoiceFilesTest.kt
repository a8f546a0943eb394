/*
 * Checks which file names SharedVoiceFiles accepts and the MIME type and kind it gives them. Names
 * from translationFileName (without an extension they map to audio/mpeg, with "mp4" to video/mp4)
 * and "ma-voix-<n>.m4a" are typed; an upper-case code, a negative number, another extension, a
 * path or an extra suffix all give null.
 */
package com.fennobex.clavier

import com.fennobex.clavier.translation.Language
import org.junit.Assert.assertEquals
import org.junit.Test

class SharedVoiceFilesTest {
    @Test
    fun `only the keyboard's own names get a kind and a type`() {
        val expected = mapOf(
            SharedVoiceFiles.translationFileName(Language.FRENCH, 1234) to "audio/mpeg",
            SharedVoiceFiles.translationFileName(Language.GERMAN, Long.MAX_VALUE, "ogg") to "audio/ogg",
            SharedVoiceFiles.translationFileName(Language.ENGLISH, 0, "mp4") to "video/mp4",
            "ma-voix-17.m4a" to "audio/mp4",
            "traduction-FR-1.mp3" to null,
            "traduction-fr--1.mp3" to null,
            "traduction-fr-1.wav" to null,
            "../traduction-fr-1.mp3" to null,
            "traduction-fr-1.mp3.txt" to null,
            "ma-voix-1.mp3" to null,
        )
        assertEquals(expected, expected.mapValues { SharedVoiceFiles.mimeTypeOf(it.key) })
        assertEquals(SharedVoiceKind.TRANSLATION, SharedVoiceFiles.kindOf("traduction-pt-5.ogg"))
        assertEquals(SharedVoiceKind.RECORDING, SharedVoiceFiles.kindOf("ma-voix-5.m4a"))
    }
}
