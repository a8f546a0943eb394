package com.fennobex.clavier.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DictionaryTest {
    @Test
    fun `parse skips malformed lines, lowercases, keeps the highest frequency and clamps negatives`() {
        val dictionary = Dictionary.parse(
            sequenceOf("# mot\t1", "", "Chat\t5", "chat\t3", "moins\t-4", "sans", "a\tb\t1", "x\tbeaucoup", "\t7", "café\t2"),
        )
        assertEquals(3, dictionary.size)
        assertEquals(5, dictionary.frequencyOf("CHAT"))
        assertEquals(0, dictionary.frequencyOf("moins"))
        assertTrue(dictionary.isKnown("Café"))
        assertFalse(dictionary.isKnown("cafe"))
    }

    @Test
    fun `prefixes match accent-free and come best first`() {
        val dictionary = Dictionary.parse(sequenceOf("ab\t9", "ba\t1", "bât\t5", "bateau\t3", "bb\t9"))
        assertEquals(listOf("bât", "bateau", "ba"), dictionary.withPrefix("BA", 5).map { it.word })
        assertEquals(listOf("bât"), dictionary.withPrefix("bâ", 1).map { it.word })
    }
}
