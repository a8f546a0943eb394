/*
 * Classifies why a voice call failed: fromStatus turns an HTTP status into a reason, and
 * isRetryable marks the transient ones.
 */
package com.fennobex.clavier.translation

/** Why a voice call failed. */
enum class VoiceFailure {
    INVALID_REQUEST, NO_SAMPLE, TOO_LARGE, NO_SPEECH, RATE_LIMITED, DISABLED,
    SERVER_ERROR, UNREACHABLE, INVALID_RESPONSE,
    /** Mapped from HTTP 403. */
    SECRET_REJECTED,
    /** Mapped from HTTP 401. */
    UNAUTHORIZED;

    val isRetryable: Boolean
        get() = this == UNREACHABLE || this == SERVER_ERROR || this == RATE_LIMITED

    companion object {
        /**
         * Any unlisted status, such as 500 or an unexpected 2xx, falls back to the retryable
         * SERVER_ERROR, while 503 becomes DISABLED, which is not retried.
         */
        fun fromStatus(code: Int): VoiceFailure = when (code) {
            400 -> INVALID_REQUEST
            401 -> UNAUTHORIZED
            403 -> SECRET_REJECTED
            409 -> NO_SAMPLE
            413 -> TOO_LARGE
            415 -> INVALID_REQUEST   // unsupported media type; not retryable
            422 -> NO_SPEECH
            429 -> RATE_LIMITED
            503 -> DISABLED
            else -> SERVER_ERROR
        }
    }
}
