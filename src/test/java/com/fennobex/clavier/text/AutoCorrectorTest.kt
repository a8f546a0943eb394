package com.fennobex.clavier.text

import org.junit.Assert.assertEquals
import org.junit.Test

class AutoCorrectorTest {
    private fun corrector(vararg lines: String) = AutoCorrector(Dictionary.parse(lines.asSequence()))

    @Test
    fun `a missing accent gives the most frequent accented form, even before a longer word`() {
        val c = corrector("côte\t10", "côté\t50", "coté\t5", "cite\t900", "coteau\t1")
        assertEquals("côté", c.correct("cote"))
    }

    @Test
    fun `a prefix of a known word is left as typed`() {
        assertEquals(null, corrector("bon\t9", "bonjour\t1").correct("bonj"))
    }

    @Test
    fun `tolerance grows with length, ties go to the cheaper edit then frequency`() {
        val c = corrector("la\t9", "travaille\t9", "bonjour\t9", "chat\t1", "chia\t9", "cela\t1", "cola\t9")
        assertEquals(null, c.correct("lz"))
        assertEquals("bonjour", c.correct("bonjor"))
        assertEquals(null, c.correct("travale"))
        assertEquals("travaille", c.correct("trovaile"))
        assertEquals("chat", c.correct("chta"))
        assertEquals("cola", c.correct("cxla"))
    }

    @Test
    fun `the typed case is carried, and digits or single letters are never corrected`() {
        val c = corrector("bonjour\t9", "ça\t9", "a\t9")
        assertEquals("Bonjour", c.correct("Bonjor"))
        assertEquals("ÇA", c.correct("CA"))
        assertEquals(null, c.correct("bonj0r"))
        assertEquals(null, c.correct("à"))
    }
}
