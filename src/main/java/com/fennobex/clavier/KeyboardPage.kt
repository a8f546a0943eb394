/*
 * Names the two key pages that KeyboardLayouts.rows can return for a language.
 */
package com.fennobex.clavier

enum class KeyboardPage {
    LETTERS,
    SYMBOLS,
}
