/*
 * Supplies the key grid for the on-screen keyboard: rows() maps a page and a language to one of
 * fourteen fixed layouts, each made of five rows of Key objects. Letter layouts frame their fourth
 * row with Shift and Backspace, and symbols() builds the symbol layouts. All layouts are built
 * once, when the object is first used, and every one of them reuses the same digit row and bottom
 * row.
 */
package com.fennobex.clavier

import com.fennobex.clavier.translation.Language

object KeyboardLayouts {
    /**
     * Both when expressions are exhaustive with no else branch, so a new KeyboardPage or Language
     * value will not compile until it is given a layout here. Callers receive the shared lists
     * themselves, not copies.
     */
    fun rows(language: Language, page: KeyboardPage): List<List<Key>> =
        when (page) {
            KeyboardPage.LETTERS ->
                when (language) {
                    Language.FRENCH -> FRENCH_LETTERS
                    Language.ENGLISH -> ENGLISH_LETTERS
                    Language.SPANISH -> SPANISH_LETTERS
                    Language.PORTUGUESE -> PORTUGUESE_LETTERS
                    Language.ROMANIAN -> ROMANIAN_LETTERS
                    Language.ITALIAN -> ITALIAN_LETTERS
                    Language.GERMAN -> GERMAN_LETTERS
                }

            KeyboardPage.SYMBOLS ->
                when (language) {
                    Language.FRENCH -> FRENCH_SYMBOLS
                    Language.ENGLISH -> ENGLISH_SYMBOLS
                    Language.SPANISH -> SPANISH_SYMBOLS
                    Language.PORTUGUESE -> PORTUGUESE_SYMBOLS
                    Language.ROMANIAN -> ROMANIAN_SYMBOLS
                    Language.ITALIAN -> ITALIAN_SYMBOLS
                    Language.GERMAN -> GERMAN_SYMBOLS
                }
        }

    /**
     * This must stay above every layout that uses it. Object properties initialize in textual
     * order, so a layout declared before this row or BOTTOM_ROW would hold null rows.
     */
    private val NUMBER_ROW: List<Key> = chars("1234567890")

    private val BOTTOM_ROW: List<Key> =
        listOf(
            Key.TogglePage(),
            Key.SwitchLanguage(),
            Key.Character(','),
            Key.Space(),
            Key.Character('.'),
            Key.Enter(),
        )

    /**
     * Rows may differ in length; here the fourth row has 1 + 8 + 1 = 10 keys.
     */
    private val FRENCH_LETTERS: List<List<Key>> =
        listOf(
            NUMBER_ROW,
            chars("azertyuiop"),
            chars("qsdfghjklm"),
            listOf(Key.Shift()) + chars("wxcvbn\u00E9'") + Key.Backspace(),
            BOTTOM_ROW,
        )

    private val ENGLISH_LETTERS: List<List<Key>> =
        listOf(
            NUMBER_ROW,
            chars("qwertyuiop"),
            chars("asdfghjkl'"),
            listOf(Key.Shift()) + chars("zxcvbnm") + Key.Backspace(),
            BOTTOM_ROW,
        )

    private val SPANISH_LETTERS: List<List<Key>> =
        listOf(
            NUMBER_ROW,
            chars("qwertyuiop"),
            chars("asdfghjkl\u00F1"),
            listOf(Key.Shift()) + chars("zxcvbnm\u00E9") + Key.Backspace(),
            BOTTOM_ROW,
        )

    private val PORTUGUESE_LETTERS: List<List<Key>> =
        listOf(
            NUMBER_ROW,
            chars("qwertyuiop"),
            chars("asdfghjkl\u00E7"),
            listOf(Key.Shift()) + chars("zxcvbnm\u00E3\u00F5") + Key.Backspace(),
            BOTTOM_ROW,
        )

    /**
     * These rows are wider than most: the second, third and fourth rows have 11 keys each.
     */
    private val ROMANIAN_LETTERS: List<List<Key>> =
        listOf(
            NUMBER_ROW,
            chars("qwertyuiop\u0103"),
            chars("asdfghjkl\u0219\u021B"),
            listOf(Key.Shift()) + chars("zxcvbnm\u00E2\u00EE") + Key.Backspace(),
            BOTTOM_ROW,
        )

    private val ITALIAN_LETTERS: List<List<Key>> =
        listOf(
            NUMBER_ROW,
            chars("qwertyuiop"),
            chars("asdfghjkl\u00F2"),
            listOf(Key.Shift()) + chars("zxcvbnm\u00E8") + Key.Backspace(),
            BOTTOM_ROW,
        )

    private val GERMAN_LETTERS: List<List<Key>> =
        listOf(
            NUMBER_ROW,
            chars("qwertzuiop\u00FC"),
            chars("asdfghjkl\u00F6\u00E4"),
            listOf(Key.Shift()) + chars("yxcvbnm") + Key.Backspace(),
            BOTTOM_ROW,
        )

    /**
     * Symbol layouts differ only in this string, which becomes the fourth row with one key per
     * char; across the languages that row has from 7 to 11 keys.
     */
    private val FRENCH_SYMBOLS: List<List<Key>> =
        symbols("\u00E9\u00E8\u00EA\u00E0\u00E7\u00F9\u00F4\u00EE\u0153\u00EB\u00EF")

    private val ENGLISH_SYMBOLS: List<List<Key>> =
        symbols("\u00E9\u00E8\u00E0\u00E7\u00F1\u00FC\u00F6\u00E4\u00DF\u00A3\$")

    private val SPANISH_SYMBOLS: List<List<Key>> =
        symbols("\u00E1\u00E9\u00ED\u00F3\u00FA\u00FC\u00F1\u00BF\u00A1")

    private val PORTUGUESE_SYMBOLS: List<List<Key>> =
        symbols("\u00E1\u00E0\u00E2\u00E3\u00E9\u00EA\u00ED\u00F3\u00F4\u00F5\u00FA")

    private val ROMANIAN_SYMBOLS: List<List<Key>> =
        symbols("\u0103\u00E2\u00EE\u0219\u021B\u00E9\u00E8\u00E0\u00E7\u00F4")

    private val ITALIAN_SYMBOLS: List<List<Key>> =
        symbols("\u00E0\u00EC\u00F9\u00E9\u00F3\u00EE\u00E8")

    private val GERMAN_SYMBOLS: List<List<Key>> =
        symbols("\u00E4\u00F6\u00FC\u00DF\u00C4\u00D6\u00DC")

    /**
     * The third row holds ten punctuation keys plus Backspace, 11 in all. Unlike the letter pages,
     * this page has no Shift key.
     */
    private fun symbols(accents: String): List<List<Key>> =
        listOf(
            NUMBER_ROW,
            chars("@#\u20AC&-+()/:"),
            chars("?!\"'%*;=\u00AB\u00BB") + Key.Backspace(),
            chars(accents),
            BOTTOM_ROW,
        )

    /**
     * Makes one Character key per UTF-16 char, in order; an empty string gives an empty row.
     */
    private fun chars(keys: String): List<Key> = keys.map { Key.Character(it) }
}
