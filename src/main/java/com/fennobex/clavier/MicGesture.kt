package com.fennobex.clavier

/**
 * Press-and-hold semantics for the single mic key: hold to speak, release to send. A hold
 * shorter than [longPressMs] is taken as an accidental tap.
 */
object MicGesture {
    /**
     * A hold of exactly longPressMs counts as a hold.
     */
    fun isAccidentalTap(heldMs: Long, longPressMs: Long): Boolean = heldMs < longPressMs
}
