package com.fennobex.clavier

/** The only things drawn from the field under the keyboard. */
interface HostField {
    /**
     * Null means no character could be read before the cursor.
     */
    fun lastCharBeforeCursor(): Char?
    fun setComposing(text: String)
    fun commit(text: String)

    /** Settles whatever [setComposing] left — the field keeps it as it stood. */
    fun finishComposing()
}
