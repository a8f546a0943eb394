package com.fennobex.clavier.translation

/**
 * Produces translations for draft input. The outcome is reported in-band as a
 * [TranslationOutcome].
 */
fun interface Translator {
    /**
     * Both success and failure come back in the returned outcome.
     */
    fun translate(text: String, pair: LanguagePair): TranslationOutcome
}
