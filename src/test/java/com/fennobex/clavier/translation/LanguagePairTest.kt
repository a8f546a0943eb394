package com.fennobex.clavier.translation

import com.fennobex.clavier.translation.Language.ENGLISH
import com.fennobex.clavier.translation.Language.FRENCH
import com.fennobex.clavier.translation.Language.GERMAN
import com.fennobex.clavier.translation.Language.PORTUGUESE
import com.fennobex.clavier.translation.Language.SPANISH
import org.junit.Assert.assertEquals
import org.junit.Test

class LanguagePairTest {
    @Test
    fun `restore falls back to French and the legacy partner only where the stored codes fail`() {
        val cases = listOf(
            LanguagePair.restore(null, null) to LanguagePair(FRENCH, PORTUGUESE),
            LanguagePair.restore("FR", "en") to LanguagePair(FRENCH, ENGLISH),
            LanguagePair.restore("de", "zz", "es") to LanguagePair(GERMAN, FRENCH),
            LanguagePair.restore("fr", null, "es") to LanguagePair(FRENCH, SPANISH),
            LanguagePair.restore("fr", "zz", "zz") to LanguagePair(FRENCH, PORTUGUESE),
            LanguagePair.restore("fr", "de", "es") to LanguagePair(FRENCH, GERMAN),
            LanguagePair.restore("en", "en") to LanguagePair(ENGLISH, ENGLISH),
        )
        cases.forEach { (restored, expected) -> assertEquals(expected, restored) }
    }
}
