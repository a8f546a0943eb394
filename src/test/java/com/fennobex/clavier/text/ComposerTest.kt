package com.fennobex.clavier.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ComposerTest {
    private val composer = Composer(AutoCorrector(Dictionary.parse(sequenceOf("bonjour\t9", "ça\t9"))))

    private fun type(text: String) = text.forEach(composer::type)

    private fun assertText(text: String, cursor: Int = text.length) {
        assertEquals(text, composer.text)
        assertEquals(cursor, composer.cursor)
    }

    @Test
    fun `backspace right after a correction undoes it, and the next separator leaves the word alone`() {
        type("bonjor ")
        assertText("bonjour ")
        composer.backspace()
        assertText("bonjor")
        type(" ca.")
        assertText("bonjor ça.")
        composer.moveTo(composer.cursor)
        composer.backspace()
        assertText("bonjor ca")
        type(".")
        assertText("bonjor ca.")
        composer.backspace()
        assertText("bonjor ca")
    }

    @Test
    fun `the undo is lost once the caret moves or text follows`() {
        type("ca ")
        composer.moveTo(2)
        composer.moveTo(3)
        composer.backspace()
        assertText("ça")
        type(" ca x")
        composer.backspace()
        composer.backspace()
        assertText("ça ça")
        type(" ca ")
        composer.insert("!")
        composer.backspace()
        composer.backspace()
        assertText("ça ça ça")
    }

    @Test
    fun `surrogate pairs move and delete whole`() {
        composer.insert("a\uD83D\uDE00b")
        composer.moveTo(2)
        assertEquals(1, composer.cursor)
        composer.moveTo(3)
        composer.backspace()
        assertText("ab", 1)
        composer.moveTo(-4)
        assertEquals(0, composer.cursor)
        composer.moveTo(9)
        assertEquals(2, composer.cursor)
    }

    @Test
    fun `a sentence starts at the beginning or after an ending and a blank`() {
        assertTrue(composer.isAtSentenceStart())
        composer.insert(" \n")
        assertTrue(composer.isAtSentenceStart())
        for ((text, start) in listOf("Fin." to false, "Fin " to false, "Fin! " to true, "Fin… " to true)) {
            composer.clear()
            composer.insert(text)
            assertEquals(text, start, composer.isAtSentenceStart())
        }
        composer.insert("Oui")
        composer.moveTo(composer.cursor - 3)
        assertTrue(composer.isAtSentenceStart())
        composer.moveTo(3)
        assertFalse(composer.isAtSentenceStart())
    }
}
