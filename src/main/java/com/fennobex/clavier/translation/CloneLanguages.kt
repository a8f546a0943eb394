package com.fennobex.clavier.translation

/**
 * Stores the set of languages the cloned voice may speak as comma-separated codes ("fr,pt").
 */
object CloneLanguages {
    private const val SEPARATOR = ","

    /** Codes in catalogue order, so the same set always gives the same string. */
    fun encode(languages: Set<Language>): String =
        Language.entries.filter { it in languages }.joinToString(SEPARATOR) { it.code }

    /**
     * Nothing stored means every language, the state a fresh install and a forgotten voice share;
     * an empty string is a real choice of no language. Unknown codes are dropped.
     */
    fun decode(stored: String?): Set<Language> {
        if (stored == null) return Language.entries.toSet()
        val codes = stored.split(SEPARATOR).toSet()
        return Language.entries.filter { it.code in codes }.toSet()
    }
}
