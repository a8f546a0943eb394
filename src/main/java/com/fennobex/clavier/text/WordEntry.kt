package com.fennobex.clavier.text

/** An entry in the dictionary. */
data class WordEntry(
    val word: String,
    /** Relative frequency; higher means more common. Used to rank candidates. */
    val frequency: Int,
)
