package com.fennobex.clavier.translation

/**
 * A handle on pending work, such as a scheduled callback, that lets it be dropped before it runs.
 */
fun interface Cancellable {
    /** Harmless once the work has run or was already cancelled. */
    fun cancel()
}
