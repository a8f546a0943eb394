package com.fennobex.clavier

import com.fennobex.clavier.translation.Language
import com.fennobex.clavier.translation.LanguagePair

object KeyboardLanguages {
    /** Asset filename of the dictionary for [language]. */
    fun dictionaryAsset(language: Language): String = "dict_${language.code}.tsv"

    /**
     * Joins both short labels with an arrow, source first.
     */
    fun directionLabel(pair: LanguagePair): String {
        return "${pair.source.shortLabel}→${pair.target.shortLabel}"
    }

    /** Tap advances the source, long-press advances the translation target. */
    fun onLanguageKey(pair: LanguagePair, longPress: Boolean): LanguagePair =
        if (longPress) pair.nextTarget() else pair.nextSource()

    /**
     * Same result as a tap on the language key; the target is left unchanged.
     */
    fun onSourceLabel(pair: LanguagePair): LanguagePair = pair.nextSource()
}
