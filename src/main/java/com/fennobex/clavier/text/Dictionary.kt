package com.fennobex.clavier.text

/**
 * An in-memory frequency dictionary: the set of known words indexed for exact membership,
 * prefix completion, and fuzzy (edit-distance) lookup. Immutable once built.
 */
class Dictionary private constructor(entries: Collection<WordEntry>) {

    private val byWord: Map<String, WordEntry> = entries.associateBy { it.word }
    // Sorted by folded surface form so prefix completion is a binary-searched range scan.
    private val folded: List<Pair<String, WordEntry>> =
        entries.map { TextNormalizer.fold(it.word) to it }
            .sortedBy { it.first }

    private val byFrequency: List<WordEntry> = entries.sortedByDescending { it.frequency }

    val size: Int get() = byWord.size

    /**
     * Exact lookup: lowercased but not accent-folded, so "café" and "cafe" are different words
     * here.
     */
    fun isKnown(word: String): Boolean = byWord.containsKey(word.lowercase())

    fun frequencyOf(word: String): Int? = byWord[word.lowercase()]?.frequency

    fun mostFrequent(limit: Int): List<WordEntry> = byFrequency.take(limit)

    /** The most common words beginning with [prefix], best first. */
    fun withPrefix(prefix: String, limit: Int): List<WordEntry> {
        val key = TextNormalizer.fold(prefix)
        // A prefix that folds to nothing, such as one made only of combining marks, matches every
        // word.
        if (key.isEmpty()) return mostFrequent(limit)

        // Words sharing a folded prefix are contiguous from the lower bound; e.g. key "ba" in [ab,
        // ba, bat, bb] starts at 1 and stops before "bb".
        val start = lowerBound(key)
        val matches = ArrayList<WordEntry>()
        var i = start
        while (i < folded.size && folded[i].first.startsWith(key)) {
            matches += folded[i].second
            i++
        }
        // The scan yields alphabetical order; the stable sort keeps equal frequencies
        // alphabetical.
        return matches.sortedByDescending { it.frequency }.take(limit)
    }

    /** Every known word within [maxDistance] of [word], with its distance. */
    fun candidates(word: String, maxDistance: Int): List<Pair<WordEntry, Int>> {
        val key = TextNormalizer.fold(word)
        return folded.mapNotNull { (foldedWord, entry) ->
            val d = EditDistance.damerauLevenshtein(key, foldedWord, maxDistance)
            // Distances beyond maxDistance come back as maxDistance + 1.
            if (d <= maxDistance) entry to d else null
        }
    }

    private fun lowerBound(key: String): Int {
        var lo = 0
        var hi = folded.size
        while (lo < hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows.
            val mid = (lo + hi) ushr 1
            if (folded[mid].first < key) lo = mid + 1 else hi = mid
        }
        return lo
    }

    companion object {
        /**
         * Builds a dictionary from `word<TAB>frequency` lines. Blank lines and lines
         * starting with `#` are ignored. Words are lowercased; a duplicate word keeps
         * its highest frequency, and frequencies below zero are stored as zero.
         */
        fun parse(lines: Sequence<String>): Dictionary {
            val merged = HashMap<String, Int>()
            for (line in lines) {
                if (line.isBlank() || line.startsWith("#")) continue
                val parts = line.split('\t')
                if (parts.size != 2) continue
                val word = parts[0].trim().lowercase()
                val freq = parts[1].trim().toIntOrNull() ?: continue
                if (word.isEmpty()) continue
                // Seeding with 0 is what clamps a negative first frequency to zero.
                merged[word] = maxOf(freq, merged[word] ?: 0)
            }
            return Dictionary(merged.map { WordEntry(it.key, it.value) })
        }
    }
}
