package com.fennobex.clavier.translation

/** Why a text translation failed; each reason has its own status message. */
enum class FailureReason {
    /** No connection, a timeout, or a URL that cannot be called. */
    UNREACHABLE,

    /** The server answered with a non-2xx status other than 401 and 403. */
    SERVER_ERROR,

    /** A 2xx answer without a usable translation. */
    INVALID_RESPONSE,

    /** The server refused the client token (401 or 403). */
    UNAUTHORIZED,
}
