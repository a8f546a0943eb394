package com.fennobex.clavier.text

/**
 * Correction automatique : remplace un mot inconnu mais proche d'un mot
 * du dictionnaire.
 *
 * Deux cas :
 * - la seule différence est un accent manquant : on retient la variante
 * accentuée la plus fréquente ;
 * - sinon, si le mot est le début d'un mot connu, on ne corrige pas ;
 * autrement on retient le candidat le plus proche, départagé par l'écart
 * entre formes sans accents, puis par la fréquence.
 */
class AutoCorrector(private val dictionary: Dictionary) {

    /** Correction à appliquer, ou null si le mot semble déjà correct (ou inconnaissable). */
    fun correct(word: String): String? {
        // Single letters and anything containing a digit are never corrected.
        if (word.length < 2 || word.any { it.isDigit() }) return null
        if (dictionary.isKnown(word)) return null

        // The tolerance uses the accent-free length, so accents never raise it. An 8-letter folded
        // word allows 2.
        val maxDistance = maxDistanceFor(TextNormalizer.fold(word).length)
        val candidates = dictionary.candidates(word, maxDistance)
        val best = candidates
            .filter { it.second == 0 }
            .maxByOrNull { it.first.frequency }
            ?: run {
                // A prefix of a known word is probably still being typed, so correct() leaves it
                // as typed.
                if (dictionary.withPrefix(word, 1).isNotEmpty()) return null
                val foldedWord = TextNormalizer.fold(word)
                candidates.minWithOrNull(
                    compareBy<Pair<WordEntry, Int>> { it.second }
                        .thenBy { (entry, distance) ->
                            // À distance égale : écart mesuré sur les formes sans accents.
                            EditDistance.damerauLevenshtein(
                                foldedWord,
                                TextNormalizer.fold(entry.word),
                                distance * 2,
                                2
                            )
                        }
                        .thenByDescending { it.first.frequency }
                )
            } ?: return null

        // The typed word's capitalisation is carried over to the replacement.
        return CaseMatcher.applyCase(word, best.first.word)
    }

    /**
     * Tolérance de distance selon la longueur (accents dépouillés) :
     * aucune jusqu'à deux lettres, un écart jusqu'à sept, deux au-delà.
     */
    private fun maxDistanceFor(foldedLength: Int): Int = when {
        foldedLength <= 2 -> 0
        foldedLength <= 7 -> 1
        else -> 2
    }
}
