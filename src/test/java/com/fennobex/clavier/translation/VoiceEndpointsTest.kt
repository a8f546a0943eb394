package com.fennobex.clavier.translation

import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceEndpointsTest {
    @Test
    fun `the base keeps scheme, authority and the path before translate`() {
        val expected = mapOf(
            "http://127.0.0.1:8102/translate" to "http://127.0.0.1:8102",
            " https://h.example/api/translate/?x=1 " to "https://h.example/api",
            "https://h.example/api/translator" to "https://h.example",
            "https://h.example" to "https://h.example",
            "ftp://h.example/translate" to null,
            "/translate" to null,
            "mailto:a@h.example" to null,
            "http://bad host/translate" to null,
        )
        assertEquals(expected, expected.mapValues { VoiceEndpoints.baseOf(it.key) })
    }

    @Test
    fun `formats go in the query only when they differ from the default`() {
        val pair = LanguagePair(Language.FRENCH, Language.PORTUGUESE)
        val start = "b/api/voice/translate?device_id=d&source=fr&target=pt"
        assertEquals(start, VoiceEndpoints.translate("b", "d", pair, audioFormat = AudioFormat.MP3))
        assertEquals("$start&voice=f2&format=ogg", VoiceEndpoints.translate("b", "d", pair, VoiceChoice.FEMALE_2, AudioFormat.OGG))
        assertEquals("$start&format=mp4", VoiceEndpoints.translate("b", "d", pair, audioFormat = AudioFormat.OGG, wantsVideo = true))
        assertEquals("b/api/voice/original?device_id=d&format=ogg", VoiceEndpoints.original("b", "d"))
        assertEquals("b/api/voice/original?device_id=d&format=mp4", VoiceEndpoints.original("b", "d", wantsVideo = true))
    }
}
