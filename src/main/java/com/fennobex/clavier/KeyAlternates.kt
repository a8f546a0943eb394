/*
 * Looks up the accent or symbol variants to offer for a character, first in a per-language table
 * and then in a symbol table shared by all languages. Results are returned as a list in table
 * order.
 */
package com.fennobex.clavier

import com.fennobex.clavier.translation.Language

/** Accent / variant characters offered for a key. */
object KeyAlternates {

    /**
     * Keys are lowercase letters only, so an uppercase character finds no entry here and falls
     * through to the shared table.
     */
    private val BY_LANGUAGE: Map<Language, Map<Char, String>> = mapOf(
        Language.FRENCH to mapOf(
            'a' to "àâæ", 'e' to "éèêë", 'i' to "îï", 'o' to "ôœ",
            'u' to "ùûü", 'c' to "ç", 'y' to "ÿ"
        ),
        Language.ENGLISH to mapOf(
            'a' to "áàâäãå", 'e' to "éèêë", 'i' to "íìîï", 'o' to "óòôöõø",
            'u' to "úùûü", 'y' to "ý", 'c' to "ç", 'n' to "ñ"
        ),
        Language.SPANISH to mapOf(
            'a' to "áä", 'e' to "éèë", 'i' to "íïì", 'o' to "óöò",
            'u' to "úüù", 'n' to "ñ", 'c' to "ç"
        ),
        Language.PORTUGUESE to mapOf(
            'a' to "áàâãä", 'e' to "éêèë", 'i' to "íìî", 'o' to "óôõòö",
            'u' to "úùûü", 'c' to "ç"
        ),
        Language.ROMANIAN to mapOf(
            'a' to "ăâä", 'i' to "îí", 's' to "ș", 't' to "ț",
            'o' to "ö", 'u' to "ü"
        ),
        Language.ITALIAN to mapOf(
            'a' to "àáâ", 'e' to "èéê", 'i' to "ìíî", 'o' to "òóô", 'u' to "ùúû"
        ),
        Language.GERMAN to mapOf(
            'a' to "äàáâ", 'e' to "éèê", 'o' to "öòó", 'u' to "üùúû",
            's' to "ß", 'y' to "ÿ"
        )
    )

    // Shared symbol alternates across all languages.
    private val SHARED: Map<Char, String> = mapOf(
        '1' to "¹½", '2' to "²", '3' to "³", '0' to "°",
        ',' to ";:!?", '.' to "…!?",
        '\'' to "’‘‚“”"
    )

    /**
     * Example: FRENCH with 'e' gives [é, è, ê, ë]; FRENCH with ',' finds no French entry and gives
     * [;, :, !, ?]; 'q' gives an empty list.
     */
    fun of(language: Language, c: Char): List<Char> {
        val own = BY_LANGUAGE[language]?.get(c)
        // A language entry replaces the shared entry rather than merging with it. No key appears
        // in both tables, so nothing is hidden.
        val alternates = own ?: SHARED[c]
        return alternates.orEmpty().toList()
    }
}
