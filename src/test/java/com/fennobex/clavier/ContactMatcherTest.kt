package com.fennobex.clavier

import com.fennobex.clavier.ContactMatcher.Pick
import org.junit.Assert.assertEquals
import org.junit.Test

class ContactMatcherTest {
    @Test
    fun `an exact row wins over a titled one, and details starting with @ do not count`() {
        assertEquals(Pick.Found(2), ContactMatcher.pick(listOf("Ann, Work", "Anna", "Ann"), "Ann"))
        assertEquals(Pick.Found(2), ContactMatcher.pick(listOf("Ann, @ann", "Anna", "Ann, Work"), "Ann"))
        assertEquals(Pick.Ambiguous, ContactMatcher.pick(listOf("Ann, Work", "Ann, Home"), "Ann"))
        assertEquals(Pick.Ambiguous, ContactMatcher.pick(listOf("Ann", "Ann"), "Ann"))
        assertEquals(Pick.NotFound, ContactMatcher.pick(listOf("Ann, @ann", "Anna"), "Ann"))
    }

    @Test
    fun `bidi marks, odd spaces and composed accents do not block a match, an empty title never matches`() {
        val rows = listOf("\u202AZoe\u0301\u00A0 Lee\u202C", "")
        assertEquals(Pick.Found(0), ContactMatcher.pick(rows, " Zoé\tLee\u200E"))
        assertEquals(Pick.NotFound, ContactMatcher.pick(rows, "\u200F \u00A0"))
    }
}
