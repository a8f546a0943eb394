package com.fennobex.clavier.translation

/**
 * Delays a callback.
 */
fun interface Scheduler {
    /**
     * The returned handle lets a pending callback be dropped before it runs.
     */
    fun schedule(delayMs: Long, action: () -> Unit): Cancellable
}
