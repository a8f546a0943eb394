package com.fennobex.clavier

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class DailyQuotaTest {
    private val today = LocalDate.of(2025, 3, 10)

    @Test
    fun `only today's or a later day's count is used, kept within the limit`() {
        assertEquals(0, DailyQuota.used(QuotaState("hier", 5), today))
        assertEquals(0, DailyQuota.used(QuotaState("2025-03-09", 5), today))
        assertEquals(5, DailyQuota.used(QuotaState("2025-03-10", 5), today))
        assertEquals(5, DailyQuota.used(QuotaState("2025-03-11", 5), today))
        assertEquals(0, DailyQuota.remaining(QuotaState("2025-03-10", 40), today))
        assertEquals(10, DailyQuota.remaining(QuotaState("2025-03-10", -3), today))
        assertTrue(DailyQuota.canSend(QuotaState("2025-03-10", 9), today))
        assertFalse(DailyQuota.canSend(QuotaState("2025-03-10", 10), today))
    }

    @Test
    fun `record restarts on a new day, keeps a later day and stops at the limit`() {
        assertEquals(QuotaState("2025-03-10", 1), DailyQuota.record(QuotaState("2025-03-09", 7), today))
        assertEquals(QuotaState("2025-03-10", 1), DailyQuota.record(QuotaState.EMPTY, today))
        assertEquals(QuotaState("2025-03-10", 4), DailyQuota.record(QuotaState("2025-03-10", 3), today))
        assertEquals(QuotaState("2025-03-12", 3), DailyQuota.record(QuotaState("2025-03-12", 2), today))
        assertEquals(QuotaState("2025-03-10", 10), DailyQuota.record(QuotaState("2025-03-10", 10), today))
    }
}
