/*
 * Checks that QuotaState.restore keeps a valid saved day and count, and returns EMPTY for a null
 * day, an impossible date, a non-ISO format or a negative count.
 */
package com.fennobex.clavier

import org.junit.Assert.assertEquals
import org.junit.Test

class QuotaStateTest {
    @Test
    fun `restore keeps an ISO day with a non-negative count, else starts empty`() {
        assertEquals(QuotaState("2025-03-10", 0), QuotaState.restore("2025-03-10", 0))
        for ((day, count) in listOf(null to 2, "2025-02-30" to 2, "10/03/2025" to 2, "2025-03-10" to -1)) {
            assertEquals(QuotaState.EMPTY, QuotaState.restore(day, count))
        }
    }
}
