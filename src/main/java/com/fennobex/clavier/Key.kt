/*
 * Defines the closed set of key kinds a keyboard can show, each carrying a relative width; special
 * keys default wider than character keys.
 */
package com.fennobex.clavier

/**
 * A keyboard key. [weight] is its relative width.
 */
sealed interface Key {
    val weight: Float

    data class Character(val char: Char, override val weight: Float = 1f) : Key

    data class Backspace(override val weight: Float = 1.4f) : Key
    data class Shift(override val weight: Float = 1.4f) : Key
    /**
     * At 4f, a default space is as wide as four default character keys.
     */
    data class Space(override val weight: Float = 4f) : Key
    data class Enter(override val weight: Float = 1.6f) : Key
    data class TogglePage(override val weight: Float = 1.4f) : Key
    data class SwitchLanguage(override val weight: Float = 1.2f) : Key
}
