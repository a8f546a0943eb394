package com.fennobex.clavier.translation

import java.util.Locale

/**
 * The languages the keyboard can translate between.
 *
 * The [code] is an IETF language tag ("fr", "pt"...).
 */
enum class Language(val code: String, val shortLabel: String, val nativeName: String) {
    FRENCH("fr", "FR", "Français"),
    ENGLISH("en", "EN", "English"),
    SPANISH("es", "ES", "Español"),
    PORTUGUESE("pt", "PT", "Português"),
    ROMANIAN("ro", "RO", "Română"),
    ITALIAN("it", "IT", "Italiano"),
    GERMAN("de", "DE", "Deutsch");

    val locale: Locale
        get() = Locale.forLanguageTag(code)

    companion object {
        // Exact, case-sensitive match on code: "FR" or "pt-BR" returns null.
        fun fromCode(code: String): Language? = entries.firstOrNull { it.code == code }
    }
}
