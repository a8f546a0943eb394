package com.fennobex.clavier.translation

import com.fennobex.clavier.translation.TranslationState.Draft
import com.fennobex.clavier.translation.TranslationState.Empty
import com.fennobex.clavier.translation.TranslationState.Failed
import com.fennobex.clavier.translation.TranslationState.Pending
import com.fennobex.clavier.translation.TranslationState.Translated
import org.junit.Assert.assertEquals
import org.junit.Test

/** Runs a scheduled action only when the test fires it. */
private class ManualScheduler : Scheduler {
    val pending = ArrayList<() -> Unit>()
    val delays = ArrayList<Long>()

    override fun schedule(delayMs: Long, action: () -> Unit): Cancellable {
        delays += delayMs
        pending += action
        return Cancellable { pending.remove(action) }
    }

    fun fire() = pending.toList().also { pending.clear() }.forEach { it() }
}

/** Holds each task until the test releases it, in any order. */
private class HeldWorker : Worker {
    val tasks = ArrayList<() -> Unit>()

    override fun <T> submit(task: () -> T, onError: (Throwable) -> Unit, onResult: (T) -> Unit) {
        tasks += { runCatching(task).fold(onResult, onError) }
    }

    fun release(index: Int = 0) = tasks.removeAt(index)()
}

class TranslationSessionTest {
    private val frPt = LanguagePair(Language.FRENCH, Language.PORTUGUESE)
    private val scheduler = ManualScheduler()
    private val worker = HeldWorker()
    private val asked = ArrayList<String>()
    private var answer: (String) -> TranslationOutcome = { TranslationOutcome.Success("<$it>") }

    private fun session(mode: TranslationMode = TranslationMode.LIVE, pair: LanguagePair = frPt) =
        TranslationSession(
            translator = { text, _ -> asked += text; answer(text) },
            worker = worker,
            scheduler = scheduler,
            mode = mode,
            pair = pair,
            debounceMs = 600,
            listener = {},
        )

    @Test
    fun `live mode waits out the debounce of the last keystroke only`() {
        val s = session()
        s.onSourceChanged("bo")
        s.onSourceChanged("bon")
        s.onSourceChanged("bon")
        assertEquals(listOf(600L, 600L), scheduler.delays)
        assertEquals(Draft("bon"), s.state)
        assertEquals(0, worker.tasks.size)
        scheduler.fire()
        assertEquals(Pending("bon"), s.state)
        worker.release()
        assertEquals(listOf("bon"), asked)
        assertEquals(Translated("bon", "<bon>"), s.state)

        s.mode = TranslationMode.AFTER
        s.onSourceChanged("bonjour")
        s.onSourceChanged(" ")
        assertEquals(Empty, s.state)
        s.onSourceChanged("oui")
        assertEquals(Draft("oui"), s.state)
        assertEquals(0, scheduler.pending.size + worker.tasks.size)
    }

    @Test
    fun `an answer for older text or settings is dropped, an equal setting keeps it`() {
        val s = session()
        s.onSourceChanged("a")
        scheduler.fire()
        s.onSourceChanged("ab")
        scheduler.fire()
        worker.release(1)
        worker.release(0)
        assertEquals(Translated("ab", "<ab>"), s.state)

        s.onSourceChanged("abc")
        scheduler.fire()
        s.onSourceChanged("")
        worker.release()
        assertEquals(Empty, s.state)

        s.onSourceChanged("x")
        scheduler.fire()
        s.mode = TranslationMode.LIVE
        s.pair = LanguagePair(Language.FRENCH, Language.PORTUGUESE)
        worker.release()
        assertEquals(Translated("x", "<x>"), s.state)

        s.onSourceChanged("y")
        scheduler.fire()
        s.pair = frPt.swapped()
        worker.release()
        assertEquals(Draft("y"), s.state)
    }

    @Test
    fun `a commit waits for the request in flight instead of sending another`() {
        val s = session()
        val got = ArrayList<TranslationState>()
        s.resolveForCommit { got += it }
        assertEquals(listOf(Empty), got)

        s.onSourceChanged("oi")
        scheduler.fire()
        s.translateNow()
        s.resolveForCommit { got += it }
        assertEquals(1, worker.tasks.size)
        worker.release()
        assertEquals(Translated("oi", "<oi>"), got.last())
        s.translateNow()
        s.resolveForCommit { got += it }
        assertEquals(0, worker.tasks.size)
        assertEquals(3, got.size)

        // A draft is sent at once, and an edit while the commit waits is sent without debounce.
        s.mode = TranslationMode.AFTER
        s.onSourceChanged("ola")
        s.resolveForCommit { got += it }
        s.onSourceChanged("olas")
        assertEquals(0, scheduler.pending.size)
        worker.release(1)
        worker.release(0)
        assertEquals(listOf(Translated("olas", "<olas>")), got.drop(3))
    }

    @Test
    fun `a commit dropped by clearing the text does not send the next text early`() {
        val s = session(TranslationMode.AFTER)
        val got = ArrayList<TranslationState>()
        s.onSourceChanged("oi")
        s.resolveForCommit { got += it }
        s.onSourceChanged("")
        worker.release()
        s.onSourceChanged("ola")
        assertEquals(Draft("ola"), s.state)
        assertEquals(0, worker.tasks.size)
        assertEquals(listOf(Empty), got)
    }

    @Test
    fun `a failure keeps the text as its own translation only for a same-language pair`() {
        for ((pair, failed) in listOf(frPt to true, LanguagePair(Language.GERMAN, Language.GERMAN) to false)) {
            val s = session(TranslationMode.AFTER, pair)
            answer = { TranslationOutcome.Failure(FailureReason.SERVER_ERROR) }
            s.onSourceChanged("hallo")
            s.translateNow()
            worker.release()
            assertEquals(if (failed) Failed("hallo", FailureReason.SERVER_ERROR) else Translated("hallo", "hallo"), s.state)

            answer = { throw java.io.IOException("down") }
            s.onSourceChanged("tschüss")
            s.translateNow()
            worker.release()
            assertEquals(if (failed) Failed("tschüss", FailureReason.UNREACHABLE) else Translated("tschüss", "tschüss"), s.state)
        }
    }
}
