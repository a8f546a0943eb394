package com.fennobex.clavier

import com.fennobex.clavier.translation.Enrollment
import com.fennobex.clavier.translation.VoiceFailure
import com.fennobex.clavier.translation.VoiceOutcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceEnrollmentTest {
    @Test
    fun `a take of three seconds is enough, shorter is not`() {
        assertTrue(VoiceEnrollment.isLongEnough(3_000))
        assertFalse(VoiceEnrollment.isLongEnough(2_999))
    }

    @Test
    fun `each failure tells its own story and anything else is a server error`() {
        assertEquals(EnrollmentResult.Saved(12.5), VoiceEnrollment.resultOf(VoiceOutcome.Success(Enrollment(12.5, null))))
        val expected = mapOf(
            VoiceFailure.NO_SPEECH to EnrollmentResult.TooShort,
            VoiceFailure.TOO_LARGE to EnrollmentResult.TooShort,
            VoiceFailure.UNREACHABLE to EnrollmentResult.Unreachable,
            VoiceFailure.RATE_LIMITED to EnrollmentResult.Busy,
            VoiceFailure.UNAUTHORIZED to EnrollmentResult.Unauthorized,
            VoiceFailure.INVALID_RESPONSE to EnrollmentResult.ServerError,
            VoiceFailure.SERVER_ERROR to EnrollmentResult.ServerError,
        )
        assertEquals(expected, expected.mapValues { VoiceEnrollment.resultOf(VoiceOutcome.Failure(it.key)) })
        assertEquals("13", VoiceEnrollment.secondsLabel(12.5))
        assertEquals("12", VoiceEnrollment.secondsLabel(12.4))
    }
}
