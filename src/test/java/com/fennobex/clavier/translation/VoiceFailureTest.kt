package com.fennobex.clavier.translation

import com.fennobex.clavier.translation.VoiceFailure.DISABLED
import com.fennobex.clavier.translation.VoiceFailure.INVALID_REQUEST
import com.fennobex.clavier.translation.VoiceFailure.NO_SAMPLE
import com.fennobex.clavier.translation.VoiceFailure.NO_SPEECH
import com.fennobex.clavier.translation.VoiceFailure.RATE_LIMITED
import com.fennobex.clavier.translation.VoiceFailure.SECRET_REJECTED
import com.fennobex.clavier.translation.VoiceFailure.SERVER_ERROR
import com.fennobex.clavier.translation.VoiceFailure.TOO_LARGE
import com.fennobex.clavier.translation.VoiceFailure.UNAUTHORIZED
import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceFailureTest {
    @Test
    fun `each status has its reason, and only transient ones are retried`() {
        val expected = mapOf(
            400 to INVALID_REQUEST, 401 to UNAUTHORIZED, 403 to SECRET_REJECTED, 409 to NO_SAMPLE,
            413 to TOO_LARGE, 415 to INVALID_REQUEST, 422 to NO_SPEECH, 429 to RATE_LIMITED,
            503 to DISABLED, 500 to SERVER_ERROR, 404 to SERVER_ERROR, 204 to SERVER_ERROR,
        )
        assertEquals(expected, expected.mapValues { VoiceFailure.fromStatus(it.key) })
        assertEquals(
            setOf(VoiceFailure.UNREACHABLE, SERVER_ERROR, RATE_LIMITED),
            VoiceFailure.entries.filter { it.isRetryable }.toSet(),
        )
    }
}
