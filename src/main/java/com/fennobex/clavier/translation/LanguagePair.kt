package com.fennobex.clavier.translation

/**
 * The source/target pair the keyboard is translating between.
 *
 * The pair is two independent languages, and switching sides is a swap.
 */
data class LanguagePair(val source: Language, val target: Language) {

    /** True when the pair is degenerate: both sides are the same language. */
    val isSameLanguage: Boolean
        get() = source == target

    /** The same pair with the sides exchanged. */
    fun swapped(): LanguagePair = LanguagePair(source = target, target = source)

    /** Replaces the language typed by the user, keeping the current target. */
    fun withSource(language: Language): LanguagePair = LanguagePair(source = language, target = target)

    /** Replaces the language shown to the user, keeping the language they type. */
    fun withTarget(language: Language): LanguagePair = LanguagePair(source = source, target = language)

    /** The same source, the next language in the catalogue as target. */
    fun nextTarget(): LanguagePair = LanguagePair(source = source, target = nextAfter(target))

    /** The same target, the next language in the catalogue as source. */
    fun nextSource(): LanguagePair = LanguagePair(source = nextAfter(source), target = target)

    companion object {
        // Its sides differ; defaultFor relies on that to always return a pair of two languages.
        private val DEFAULT: LanguagePair = LanguagePair(Language.FRENCH, Language.PORTUGUESE)

        /** The next language in the catalogue, cycling. */
        private fun nextAfter(language: Language): Language =
            Language.entries[(language.ordinal + 1) % Language.entries.size]

        /**
         * Restores the last pair used. A missing or unknown source comes back as French.
         *
         * Without a known target, a French source takes the legacy partner, and any other source
         * translates to French.
         */
        fun restore(
            sourceCode: String?,
            targetCode: String?,
            legacyPartnerCode: String? = null,
        ): LanguagePair {
            // An unrecognised code is treated the same as a missing one.
            val restoredSource = sourceCode?.let { Language.fromCode(it) } ?: Language.FRENCH
            // A stored target equal to the source is kept, so the restored pair can be
            // same-language.
            val restoredTarget = targetCode?.let { Language.fromCode(it) }
                ?: if (restoredSource == Language.FRENCH) {
                    // Only a French source consults the legacy partner; if that is absent or
                    // unknown, the default below applies.
                    legacyPartnerCode?.let { Language.fromCode(it) }
                } else {
                    Language.FRENCH
                }
            // Example: restore(null, null) gives a French source with no target, so the result is
            // French to Portuguese.
            return restoredTarget?.let { LanguagePair(restoredSource, it) } ?: defaultFor(restoredSource)
        }

        /** The default pair, turned around when the source is its target, so that the sides differ. */
        private fun defaultFor(source: Language): LanguagePair = when (source) {
            // A Portuguese source would match the default target, so the pair becomes Portuguese
            // to French.
            DEFAULT.target -> DEFAULT.swapped()

            else -> DEFAULT.withSource(source)
        }
    }
}
