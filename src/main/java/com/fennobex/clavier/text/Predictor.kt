package com.fennobex.clavier.text

/**
 * Produces ranked suggestions for the word currently being typed.
 *
 *  - Mid-word (non-empty fragment): when the corrector offers a correction, the fragment
 *    itself comes first and the correction, flagged as an auto-correction, second;
 *    completions fill the remaining slots.
 *  - Word break (empty fragment): the most frequent words.
 */
class Predictor(
    private val dictionary: Dictionary,
    private val corrector: AutoCorrector,
) {

    fun suggest(word: String, limit: Int = 3): List<Suggestion> {
        if (word.isEmpty()) {
            return dictionary.mostFrequent(limit).map { Suggestion(it.word) }
        }
        // One spare, since distinctBy may drop a completion equal to the fragment or correction.
        val completions = dictionary.withPrefix(word, limit + 1)
            .map { Suggestion(CaseMatcher.applyCase(word, it.word)) }
        val correction = corrector.correct(word)

        // The fragment first if there is a correction, then the correction, then the completions.
        val ordered = when {
            correction != null -> listOf(Suggestion(word), Suggestion(correction, true)) + completions
            completions.isNotEmpty() -> completions
            else -> listOf(Suggestion(word)) // fully unknown: just the fragment
        }
        // Case-insensitive, first occurrence wins; with limit 3 and a correction, at most one
        // completion survives.
        return ordered.distinctBy { it.text.lowercase() }.take(limit)
    }
}
