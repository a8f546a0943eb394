/*
 * Maps a field's inputType, and for text fields its imeOptions, to one of four handling kinds: the
 * class bits choose the branch, then the variation bits choose within it.
 */
package com.fennobex.clavier

import android.text.InputType
import android.view.inputmethod.EditorInfo

/** Keyboard handling for the fields Android IMEs normally receive. */
enum class InputFieldKind {
    COMPOSED,
    DIRECT,
    NUMERIC,
    PASSWORD,
    ;

    /**
     * True for NUMERIC and PASSWORD as well as DIRECT.
     */
    val isDirect: Boolean get() = this != COMPOSED

    companion object {
        private val TEXT_PASSWORDS =
            setOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            )
        private val TEXT_DIRECT =
            setOf(
                InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_FILTER,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
            )

        fun classify(
            inputType: Int,
            imeOptions: Int = 0,
        ): InputFieldKind {
            // Variation bits are read only against a known class, since the same bits mean
            // different things per class; a text field with the email variation gives DIRECT.
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            return when (inputType and InputType.TYPE_MASK_CLASS) {
                InputType.TYPE_CLASS_TEXT ->
                    when {
                        // Password is tested first, so a password field stays PASSWORD even when
                        // its action is search.
                        variation in TEXT_PASSWORDS -> PASSWORD
                        variation in TEXT_DIRECT -> DIRECT
                        // Search fields take text directly.
                        isSearchAction(imeOptions) -> DIRECT
                        else -> COMPOSED
                    }
                InputType.TYPE_CLASS_NUMBER ->
                    if (variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) PASSWORD else NUMERIC
                InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME -> NUMERIC
                // Fields of no known input class take text directly.
                else -> DIRECT
            }
        }

        /**
         * Only the action bits are compared, so flags set beside the search action don't hide it.
         */
        private fun isSearchAction(imeOptions: Int): Boolean = (imeOptions and EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH
    }
}
