package com.fennobex.clavier

import java.text.Normalizer

object ContactMatcher {

    /**
     * NFC, invisible bidi controls removed, non-breaking space folded, and
     * every whitespace run collapsed to one space, then trimmed.
     */
    fun normalize(text: String): String {
        val nfc = Normalizer.normalize(text, Normalizer.Form.NFC)
        return nfc
            .replace(Regex("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]"), "")
            .replace('\u00A0', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * The row that carries this chat title.
     *
     * A row reads either the title alone or the title followed by ", " and
     * details; details starting with "@" do not count as a match.
     */
    fun pick(rows: List<String>, title: String): Pick {
        val wanted = normalize(title)
        // A title that normalizes to empty never matches, not even an empty row.
        if (wanted.isEmpty()) return Pick.NotFound

        // Rows get the same normalization as the title, so spacing and bidi marks cannot block a
        // match.
        val rendered = rows.map(::normalize)
        val exact = rendered.indices.filter { rendered[it] == wanted }
        // An exact row wins even when other rows carry the title plus details.
        if (exact.isNotEmpty()) return single(exact)

        val prefix = "$wanted, "
        val titled = rendered.indices.filter {
            // For example, "Ann" matches "Ann, Work" but not "Ann, @ann" or "Anna".
            rendered[it].startsWith(prefix) && !rendered[it].removePrefix(prefix).startsWith("@")
        }
        return if (titled.isEmpty()) Pick.NotFound else single(titled)
    }

    /**
     * Two or more matches are reported as ambiguous rather than picking one.
     */
    private fun single(matches: List<Int>): Pick =
        if (matches.size == 1) Pick.Found(matches.single()) else Pick.Ambiguous

    sealed interface Pick {
        data class Found(val index: Int) : Pick

        /** More than one row matches the title. */
        data object Ambiguous : Pick

        /** No row matches the title. */
        data object NotFound : Pick
    }
}
