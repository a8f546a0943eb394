package com.fennobex.clavier

import kotlin.math.abs
import kotlin.math.min

/**
 * Decides which slice of the compose text is rendered so the caret is always
 * inside it.
 *
 * The measurer is injected so the logic stays pure and testable.
 */
object ComposeViewport {

    data class Window(val start: Int, val end: Int)

    fun visible(
        text: String,
        cursor: Int,
        availablePx: Float,
        measure: (text: String, start: Int, end: Int) -> Float,
    ): Window {
        if (text.isEmpty()) return Window(0, 0)
        val at = cursor.coerceIn(0, text.length)
        /**
         * The whole text fits, so no slicing is needed.
         */
        if (measure(text, 0, text.length) <= availablePx) return Window(0, text.length)

        // Keep a little lookahead past the caret, fill leftward, then give
        // any room left over to the right.
        var end = min(text.length, at + LOOKAHEAD)
        /**
         * Stepping right off a low surrogate keeps a surrogate pair whole at the right edge.
         */
        if (end < text.length && text[end].isLowSurrogate()) end++
        var start = end
        /**
         * This grows leftward while the slice still fits, calling measure once per character
         * added.
         */
        while (start > 0 && measure(text, start - 1, end) <= availablePx) start--
        if (start > at) start = at
        /**
         * Stepping right off a low surrogate keeps a pair from being split at the left edge.
         */
        if (start in 1 until text.length && text[start].isLowSurrogate()) start++

        while (end < text.length && measure(text, start, end + 1) <= availablePx) end++
        if (end < text.length && text[end].isLowSurrogate()) end--
        return Window(start, end)
    }

    /**
     * The index inside [window] whose caret position is nearest to [xPx].
     */
    fun indexAt(
        text: String,
        window: Window,
        xPx: Float,
        measure: (text: String, start: Int, end: Int) -> Float,
    ): Int {
        if (text.isEmpty()) return 0
        val end = window.end.coerceIn(0, text.length)
        val start = window.start.coerceIn(0, end)
        var best = start
        var bestDistance = Float.MAX_VALUE
        // Both ends are candidates, so an empty window returns its start.
        for (i in start..end) {
            val distance = abs(xPx - measure(text, start, i))
            // Strict less-than keeps the leftmost index on a tie.
            if (distance < bestDistance) {
                bestDistance = distance
                best = i
            }
        }
        return best
    }

    /** How many characters past the caret to pull in when the line has room. */
    private const val LOOKAHEAD = 4
}
