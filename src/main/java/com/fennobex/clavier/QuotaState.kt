package com.fennobex.clavier

import java.time.LocalDate

/** The daily usage counter and the day it counts for. */
data class QuotaState(val day: String, val count: Int) {
    companion object {
        val EMPTY = QuotaState(day = "", count = 0)

        /** Falls back to [EMPTY] when the day does not parse or the count is negative. */
        fun restore(day: String?, count: Int): QuotaState {
            // LocalDate.parse takes only the ISO form yyyy-MM-dd. Any failure, a null day or a
            // negative count resets to EMPTY.
            val valid = day != null &&
                runCatching { LocalDate.parse(day) }.isSuccess &&
                count >= 0
            return if (valid) QuotaState(day ?: "", count) else EMPTY
        }
    }
}
