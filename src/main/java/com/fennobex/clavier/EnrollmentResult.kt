/*
 * Six ways an enrollment can end; Saved alone carries a value, a count of seconds, and the rest
 * are singletons.
 */
package com.fennobex.clavier

/** The outcome of an enrollment attempt. */
sealed interface EnrollmentResult {
    data class Saved(val seconds: Double) : EnrollmentResult

    data object TooShort : EnrollmentResult

    data object Busy : EnrollmentResult

    data object Unauthorized : EnrollmentResult

    data object ServerError : EnrollmentResult

    data object Unreachable : EnrollmentResult
}
