package com.fennobex.clavier.text

/** A ranked completion for the word being typed. */
data class Suggestion(
    /** The candidate text. */
    val text: String,
    /** True where auto-correction would replace the typed fragment. */
    val isAutoCorrection: Boolean = false,
)
