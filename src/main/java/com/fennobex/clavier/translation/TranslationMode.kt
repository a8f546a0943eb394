package com.fennobex.clavier.translation

/**
 * Whether the target is produced while the user types, or only on demand.
 */
enum class TranslationMode {
    AFTER,
    LIVE;

    companion object {
        /**
         * Also the fallback for a null or unrecognised stored name; matching is case-sensitive.
         */
        val DEFAULT: TranslationMode = LIVE

        /** Tolerant of an unknown stored value: falls back to [DEFAULT]. */
        fun fromStored(name: String?): TranslationMode = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
