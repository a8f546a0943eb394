package com.fennobex.clavier

import com.fennobex.clavier.translation.Enrollment
import com.fennobex.clavier.translation.VoiceFailure
import com.fennobex.clavier.translation.VoiceOutcome
import kotlin.math.roundToLong

/**
 * Decides what enrolling a voice means: the durations accepted, the result a save produced, and
 * what to show. Pure, so every one of those holds without an Android framework to run them on —
 * the screen is wiring.
 */
object VoiceEnrollment {

    /** The shortest take accepted. */
    const val MIN_DURATION_MS = 3_000L

    /** The longest take recorded. */
    const val MAX_DURATION_MS = 30_000L

    /** Whether a take is worth transcribing. */
    fun isLongEnough(durationMs: Long): Boolean = durationMs >= MIN_DURATION_MS

    /** What to tell the user once enrollment has been attempted. */
    fun resultOf(outcome: VoiceOutcome<Enrollment>): EnrollmentResult = when (outcome) {
        is VoiceOutcome.Success -> EnrollmentResult.Saved(seconds = outcome.value.seconds)
        // A take the server could not use is reported as too short.
        is VoiceOutcome.Failure -> when (outcome.reason) {
            // TOO_LARGE shares the too-short message with NO_SPEECH.
            VoiceFailure.NO_SPEECH, VoiceFailure.TOO_LARGE -> EnrollmentResult.TooShort
            VoiceFailure.UNREACHABLE -> EnrollmentResult.Unreachable
            VoiceFailure.RATE_LIMITED -> EnrollmentResult.Busy
            // Any reason not listed, INVALID_RESPONSE included, ends as ServerError. The same
            // holds for any reason added to VoiceFailure later.
            VoiceFailure.UNAUTHORIZED -> EnrollmentResult.Unauthorized
            else -> EnrollmentResult.ServerError
        }
    }

    /** The seconds shown after saving, rounded to whole seconds. */
    fun secondsLabel(seconds: Double): String = seconds.roundToLong().toString()
}
