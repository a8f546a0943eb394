package com.fennobex.clavier

import android.view.inputmethod.InputConnection

/** Adapter for the host field the service is connected to. */
class InputConnectionField(private val connection: InputConnection) : HostField {
    /** Whether the host accepted the last edit sent to it. */
    var lastResult: Boolean? = null

    /**
     * Asks for one character; null when the host returns nothing or no text precedes the cursor.
     */
    override fun lastCharBeforeCursor(): Char? = connection.getTextBeforeCursor(1, 0)?.lastOrNull()

    override fun setComposing(text: String) {
        // A position of 1 places the cursor just after the new text.
        lastResult = connection.setComposingText(text, 1)
    }

    override fun commit(text: String) {
        lastResult = connection.commitText(text, 1)
    }

    override fun finishComposing() {
        lastResult = connection.finishComposingText()
    }
}
