package com.fennobex.clavier.text

import java.text.Normalizer

/**
 * Canonicalizes words for dictionary lookup and comparison.
 *
 * Case-folds and strips combining diacritics, so "Back" matches "back" and "cafe" matches
 * "café". Typed text and dictionary words are both folded before any comparison.
 */
object TextNormalizer {

    /**
     * Nonspacing marks, the form accents take after NFD; e.g. "é" becomes "e" plus U+0301.
     */
    private val COMBINING_MARKS = Regex("\\p{Mn}+")

    /** Lowercased, accent-stripped form used as the dictionary key; each char is decomposed on its own. */
    fun fold(text: String): String {
        val lower = text.lowercase()
        return buildString(lower.length) {
            for (ch in lower) {
                // Output length can differ from lower.length; the capacity is only a hint.
                append(Normalizer.normalize(ch.toString(), Normalizer.Form.NFD).replace(COMBINING_MARKS, ""))
            }
        }
    }

    /** Whether [ch] can continue a word (letters only). */
    fun isWordChar(ch: Char): Boolean = ch.isLetter()
}
