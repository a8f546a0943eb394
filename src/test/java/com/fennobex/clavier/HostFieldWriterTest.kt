package com.fennobex.clavier

import com.fennobex.clavier.translation.FailureReason
import com.fennobex.clavier.translation.TranslationMode.AFTER
import com.fennobex.clavier.translation.TranslationMode.LIVE
import com.fennobex.clavier.translation.TranslationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

private class RecordingField(var before: Char?) : HostField {
    val ops = ArrayList<String>()
    override fun lastCharBeforeCursor() = before
    override fun setComposing(text: String) { ops += "compose[$text]" }
    override fun commit(text: String) { ops += "commit[$text]" }
    override fun finishComposing() { ops += "finish" }
}

class HostFieldWriterTest {
    private val writer = HostFieldWriter()

    @Test
    fun `the separator is read when a span starts and kept until it is committed`() {
        val field = RecordingField(before = 'x')
        writer.showLive(field, "Oi")
        writer.showLive(field, "Oi")
        field.before = ' '
        writer.showLive(field, "Olá")
        writer.insert(field, "Olá!")
        writer.insert(field, "tudo")
        field.before = '\n'
        writer.insert(field, "bem")
        field.before = null
        writer.showLive(field, "")
        writer.showLive(field, "e")
        writer.showLive(field, "")
        writer.showLive(field, "")
        assertEquals(
            listOf("compose[ Oi]", "compose[ Olá]", "commit[ Olá!]", "commit[tudo]", "commit[bem]", "compose[e]", "compose[]"),
            field.ops,
        )
        assertFalse(writer.hasLiveText)
    }

    @Test
    fun `the span is dropped unless a collapsed caret ends the composing region`() {
        val field = RecordingField(before = null)
        assertFalse(writer.onSelectionChanged(2, 2, 0, 2))
        writer.showLive(field, "ab")
        assertFalse(writer.onSelectionChanged(2, 2, 0, 2))
        for ((selStart, selEnd, composingStart) in listOf(Triple(2, 2, -1), Triple(1, 2, 0), Triple(1, 1, 0))) {
            writer.showLive(field, "ab")
            assertTrue(writer.onSelectionChanged(selStart, selEnd, composingStart, 2))
            assertFalse(writer.hasLiveText)
        }
    }

    @Test
    fun `release finishes the span once, and forgets it even without a field`() {
        val field = RecordingField(before = 'a')
        assertFalse(writer.release(field))
        writer.showLive(field, "x")
        assertTrue(writer.release(field))
        assertFalse(writer.release(field))
        writer.showLive(field, "y")
        assertTrue(writer.release(null))
        field.before = ' '
        writer.showLive(field, "y")
        assertEquals(listOf("compose[ x]", "finish", "compose[ y]", "compose[y]"), field.ops)
    }

    @Test
    fun `live text shows translations, and the source only for a same-language pair`() {
        val draft = TranslationState.Draft("oi")
        val failed = TranslationState.Failed("oi", FailureReason.UNREACHABLE)
        assertEquals("", HostFieldWriter.liveText(AFTER, true, TranslationState.Translated("oi", "salut")))
        assertEquals("", HostFieldWriter.liveText(LIVE, false, draft))
        assertEquals("oi", HostFieldWriter.liveText(LIVE, false, draft, isSameLanguage = true))
        assertEquals("oi", HostFieldWriter.liveText(LIVE, true, TranslationState.Pending("oi"), isSameLanguage = true))
        assertEquals("oi", HostFieldWriter.liveText(LIVE, true, failed, isSameLanguage = true))
        assertEquals(null, HostFieldWriter.liveText(LIVE, true, draft))
        assertEquals(null, HostFieldWriter.liveText(LIVE, true, TranslationState.Pending("oi")))
        assertEquals(null, HostFieldWriter.liveText(LIVE, true, failed))
        assertEquals("salut", HostFieldWriter.liveText(LIVE, true, TranslationState.Translated("oi", "salut")))
        assertEquals("", HostFieldWriter.liveText(LIVE, true, TranslationState.Empty))
    }
}
