package com.fennobex.clavier.text

import kotlin.math.abs

/** Edit-distance routines underpinning fuzzy correction. */
object EditDistance {

    /**
     * Optimal-string-alignment Damerau–Levenshtein distance between [a] and [b].
     *
     * Counts insertions, deletions, substitutions, and adjacent transpositions. Returns early
     * as soon as the distance provably exceeds [max].
     *
     * @param substitutionCost cost of a substitution.
     * @return the distance, or [max] + 1 if it exceeds [max].
     */
    fun damerauLevenshtein(a: String, b: String, max: Int, substitutionCost: Int = 1): Int {
        // The length difference is a lower bound on the distance.
        if (abs(a.length - b.length) > max) return max + 1

        var twoRowsBack = IntArray(b.length + 1)
        // Turning an empty prefix of a into b's first j chars takes j insertions.
        var oneRowBack = IntArray(b.length + 1) { it }
        var current = IntArray(b.length + 1)

        for (i in 1..a.length) {
            current[0] = i
            var rowMin = current[0]
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else substitutionCost
                var best = minOf(
                    oneRowBack[j] + 1,        // deletion
                    current[j - 1] + 1,       // insertion
                    oneRowBack[j - 1] + cost, // substitution
                )
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    // An adjacent swap costs 1 whatever substitutionCost is.
                    best = minOf(best, twoRowsBack[j - 2] + 1) // transposition
                }
                current[j] = best
                if (best < rowMin) rowMin = best
            }
            // With non-negative costs no later cell falls below this row's minimum.
            if (rowMin > max) return max + 1

            val recycled = twoRowsBack
            twoRowsBack = oneRowBack
            oneRowBack = current
            current = recycled
        }
        // After the final swap oneRowBack holds the last row; for an empty a it is row 0, giving
        // b.length.
        return minOf(oneRowBack[b.length], max + 1)
    }
}
