/*
 * Tracks sends per day from a stored QuotaState. used parses the stored day and counts zero when
 * that day is unparsable or past, and otherwise clamps the count to 0..LIMIT. record returns a new
 * state rather than changing the old one.
 */
package com.fennobex.clavier

import java.time.LocalDate

/**
 * Caps sends per day at [LIMIT].
 */
object DailyQuota {
    const val LIMIT = 10

    fun used(state: QuotaState, today: LocalDate): Int {
        val day = runCatching { LocalDate.parse(state.day) }.getOrNull() ?: return 0
        // A stored date in the future still counts.
        return if (day >= today) state.count.coerceIn(0, LIMIT) else 0
    }

    fun remaining(state: QuotaState, today: LocalDate): Int = LIMIT - used(state, today)

    fun canSend(state: QuotaState, today: LocalDate): Boolean = used(state, today) < LIMIT

    fun record(state: QuotaState, today: LocalDate): QuotaState {
        val day = runCatching { LocalDate.parse(state.day) }.getOrNull()
        val kept = if (day != null && day > today) day else today
        // A state from yesterday with count 7 records as today with count 1.
        return QuotaState(kept.toString(), (used(state, today) + 1).coerceAtMost(LIMIT))
    }
}
