/*
 * Copies the typed text's capitalisation onto a word: all capitals, initial capital, or left
 * unchanged.
 */
package com.fennobex.clavier.text

object CaseMatcher {
    fun applyCase(typed: String, word: String): String = when {
        typed.isEmpty() -> word
        // A single capital letter only capitalises the first letter, and letterless text never
        // counts as all capitals.
        typed.length > 1 && typed == typed.uppercase() && typed != typed.lowercase() -> word.uppercase()
        typed.first().isUpperCase() -> word.replaceFirstChar { it.titlecase() }
        else -> word
    }
}
