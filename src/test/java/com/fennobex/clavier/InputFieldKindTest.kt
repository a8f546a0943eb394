package com.fennobex.clavier

import android.text.InputType.TYPE_CLASS_DATETIME
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_PHONE
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
import android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
import android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
import android.text.InputType.TYPE_TEXT_VARIATION_FILTER
import android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
import android.text.InputType.TYPE_TEXT_VARIATION_URI
import android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
import android.text.InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
import android.text.InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
import android.view.inputmethod.EditorInfo.IME_ACTION_GO
import android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
import android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
import com.fennobex.clavier.InputFieldKind.COMPOSED
import com.fennobex.clavier.InputFieldKind.DIRECT
import com.fennobex.clavier.InputFieldKind.NUMERIC
import com.fennobex.clavier.InputFieldKind.PASSWORD
import org.junit.Assert.assertEquals
import org.junit.Test

class InputFieldKindTest {
    @Test
    fun `text variations, the search action and the input class decide the kind`() {
        val text = TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_SENTENCES
        val cases = listOf(
            Triple(text, IME_ACTION_GO, COMPOSED),
            Triple(text, IME_ACTION_SEARCH or IME_FLAG_NO_EXTRACT_UI, DIRECT),
            Triple(text or TYPE_TEXT_VARIATION_PASSWORD, 0, PASSWORD),
            Triple(text or TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 0, PASSWORD),
            Triple(text or TYPE_TEXT_VARIATION_WEB_PASSWORD, 0, PASSWORD),
            Triple(text or TYPE_TEXT_VARIATION_URI, 0, DIRECT),
            Triple(text or TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0, DIRECT),
            Triple(text or TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, 0, DIRECT),
            Triple(text or TYPE_TEXT_VARIATION_FILTER, 0, DIRECT),
            Triple(TYPE_CLASS_NUMBER, 0, NUMERIC),
            Triple(TYPE_CLASS_NUMBER or TYPE_NUMBER_VARIATION_PASSWORD, 0, PASSWORD),
            Triple(TYPE_CLASS_PHONE, 0, NUMERIC),
            Triple(TYPE_CLASS_DATETIME, 0, NUMERIC),
            Triple(0, 0, DIRECT),
        )
        for ((type, options, kind) in cases) assertEquals("$type/$options", kind, InputFieldKind.classify(type, options))
    }
}
