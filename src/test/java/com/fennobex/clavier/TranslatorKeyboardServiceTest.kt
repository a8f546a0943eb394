/*
 * Drives TranslatorKeyboardService under Robolectric the way a real keyboard is driven: the input
 * view is created, a Host field is attached through startInput and onStartInputView, and keys are
 * tapped or held by their on-screen labels. Host keeps the text the keyboard commits or composes,
 * along with the editor actions and key-down codes it receives, so tests can tell text held in the
 * panel from text delivered to the field. Every test starts in AFTER mode pointed at a closed
 * port; translation tests swap in StubServer. Long presses and repeats advance the main looper by
 * hand.
 */
package com.fennobex.clavier

import android.os.Looper
import android.os.SystemClock
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
import android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
import android.text.Selection
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.fennobex.clavier.translation.Language
import com.fennobex.clavier.translation.TranslationMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TranslatorKeyboardServiceTest {
    /** The host's field: an editable plus what the keyboard asked of it beyond text. */
    private class Host(view: View) : BaseInputConnection(view, true) {
        /**
         * A selection is set so commits and composing spans have a caret to work from.
         */
        val text = SpannableStringBuilder().also { Selection.setSelection(it, 0) }
        val actions = mutableListOf<Int>()
        val keys = mutableListOf<Int>()
        override fun getEditable() = text
        override fun performEditorAction(action: Int) = actions.add(action)
        /**
         * Only key-down events are recorded; other actions return true without adding anything, so
         * each press appears once in keys.
         */
        override fun sendKeyEvent(event: KeyEvent) = event.action != KeyEvent.ACTION_DOWN || keys.add(event.keyCode)
        /**
         * Gives (-1 to -1) when nothing is composing.
         */
        val composing get() = getComposingSpanStart(text) to getComposingSpanEnd(text)
    }

    private val prefs = KeyboardPrefs(RuntimeEnvironment.getApplication())
    private val closedUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/translate"
    private lateinit var service: TranslatorKeyboardService
    private lateinit var root: View

    @Before
    fun setUp() {
        // The baseline reaches no server unless a test sets one.
        prefs.mode = TranslationMode.AFTER
        prefs.serverUrl = closedUrl
        service = Robolectric.buildService(TranslatorKeyboardService::class.java).create().get()
        root = service.onCreateInputView()
    }

    /** Focuses a new field the way the system does, and waits for the dictionaries. */
    private fun open(type: Int = TYPE_CLASS_TEXT, options: Int = 0): Host {
        val host = Host(View(service))
        val info = EditorInfo().apply { inputType = type; imeOptions = options }
        service.onCreateInputMethodInterface().startInput(host, info)
        service.onStartInputView(info, false)
        // Typing starts only once the status has left the loading-dictionaries message.
        runMainUntil { status() != service.getString(R.string.status_loading_dictionaries) }
        return host
    }

    private fun text(id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun status() = text(R.id.status)
    private fun panel() = text(R.id.source_text)

    private fun keys(): List<TextView> {
        val board = root.findViewById<ViewGroup>(R.id.keyboard)
        // Rows are flattened in order, so an index counts keys from the top-left.
        return (0 until board.childCount).flatMap { r ->
            val row = board.getChildAt(r) as ViewGroup
            (0 until row.childCount).map { row.getChildAt(it) as TextView }
        }
    }

    private fun key(label: String) = keys().first { it.text.toString() == label }

    /** Taps each key by its label; a space is the key named after the source language. */
    private fun type(labels: String) = labels.forEach { c ->
        val view = key(if (c == ' ') prefs.pair.source.nativeName else "$c")
        // Backspace is driven by touch events, held 0 ms for a single delete, rather than by a
        // click.
        if (c == '⌫') hold(view, 0) else view.performClick()
    }

    private fun hold(view: View, ms: Long) {
        // The looper advances by ms between down and up, which is what lets long-press and repeat
        // timers fire.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
    }

    /**
     * Coordinates 0,0 put the touch at the view's left edge.
     */
    private fun touch(action: Int) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0f, 0f, 0)

    @Test
    fun `composing corrects, undoes, shifts, deletes, moves the caret and pages to symbols`() {
        val host = open()
        type("bonjor ")
        // Space corrects "bonjor" to "bonjour"; one backspace then undoes the correction along
        // with the space.
        assertEquals("bonjour ", panel())
        type("⌫")
        assertEquals("bonjor", panel())
        // After ⇧ the labels turn upper-case, so the next tap finds "A" and "b" follows in lower
        // case; ⇧⇧ locks caps for "CD" and the ⇪ key releases it.
        type("⇧Ab⇧⇧CD⇪")
        assertEquals("bonjorAbCD", panel())
        // In AFTER mode nothing reaches the field while the text stays in the panel.
        assertEquals("", host.text.toString())
        // A 1 s hold repeats until the panel is empty; a backspace on the empty panel is sent to
        // the host as KEYCODE_DEL.
        hold(key("⌫"), 1000)
        assertEquals("", panel())
        type("⌫")
        assertTrue(KeyEvent.KEYCODE_DEL in host.keys)
        type("ab")
        // A tap at the panel's left edge puts the caret first; it is drawn after the next letter.
        root.findViewById<View>(R.id.source_text).dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        type("x")
        assertEquals("x\u200Bab", panel())
        assertEquals('é', root.findViewById<KeyboardView>(R.id.keyboard).alternatesFor('e')[0])
        // A long press released without a drag types the key itself.
        hold(key("e"), 500)
        assertEquals("xe\u200Bab", panel())
        key(service.getString(R.string.key_symbols)).performClick()
        // first throws when no key has this label, so the lookup on its own checks that the
        // symbols page is showing.
        key("@")
    }

    @Test
    fun `a held backspace stops when the emptied composition rebuilds the keys`() {
        val host = open()
        host.commitText("salut ", 1)
        // "salut " sits in the field and "ab" in the panel; the repeat must delete only the
        // panel's two letters.
        type("ab")
        // Never lifted: the rebuild that empties the composition must end the repeat.
        key("⌫").dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals("", panel())
        // No DEL was sent, so the field's text survived the 2 s hold.
        assertEquals("salut " to emptyList<Int>(), host.text.toString() to host.keys)
    }

    @Test
    fun `translations go live, after Enter, or fall back to the original`() {
        StubServer().use { server ->
            prefs.serverUrl = server.translateUrl
            prefs.mode = TranslationMode.LIVE
            var host = open()
            type("bonjour")
            runMainUntil { host.text.toString() == "[pt] bonjour" }
            // In LIVE mode the translation is composed in the field, spanning all 12 characters of
            // "[pt] bonjour"; ✓ commits it and the composing span goes away.
            assertEquals(0 to 12, host.composing)
            type("✓")
            assertEquals("[pt] bonjour" to (-1 to -1), host.text.toString() to host.composing)

            prefs.mode = TranslationMode.AFTER
            host = open()
            type("salut✓")
            // In AFTER mode ✓ shows the committing status while the request is running.
            assertEquals(service.getString(R.string.status_committing), status())
            runMainUntil { host.text.toString() == "[pt] salut" }
        }
        prefs.serverUrl = closedUrl
        prefs.mode = TranslationMode.LIVE
        val host = open()
        type("salut")
        // With the server gone, LIVE mode reports unreachable, and ✓ then inserts the original
        // text and says so.
        runMainUntil { status() == service.getString(R.string.status_unreachable) }
        type("✓")
        runMainUntil { host.text.toString() == "salut" }
        assertEquals(service.getString(R.string.status_inserted_original), status())
    }

    @Test
    fun `the insert toggle cycles the target and its long press writes the source`() {
        val host = open()
        val toggle = root.findViewById<TextView>(R.id.insert_toggle)
        toggle.performClick()
        // One tap moves the target to the next language, here Romanian, and the toggle shows its
        // code.
        assertEquals(service.getString(R.string.insert_language, "RO"), toggle.text.toString())
        assertEquals(Language.ROMANIAN, prefs.pair.target)
        toggle.performLongClick()
        // A long press switches to inserting the source, so the toggle shows FR and ✓ writes
        // "salut" at once, untranslated.
        assertFalse(prefs.insertsTranslation)
        assertEquals(service.getString(R.string.insert_language, "FR"), toggle.text.toString())
        type("salut✓")
        assertEquals("salut", host.text.toString())
    }

    @Test
    fun `the language key moves the source, layout included, and its long press the target`() {
        open()
        // The language key is labelled with the source's code, so afterwards it reads EN.
        key("FR").performClick()
        assertEquals(Language.ENGLISH, prefs.pair.source)
        assertEquals("q", keys()[10].text.toString()) // first letter after the number row
        key("EN").performLongClick()
        assertEquals(Language.ROMANIAN, prefs.pair.target)
    }

    @Test
    fun `direct fields take keys at once, numbers open on symbols, Enter acts or breaks the line`() {
        var host = open(TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_FLAG_NO_ENTER_ACTION)
        type("ab↵")
        // In a password field with no Enter action, letters go straight to the field and ↵ is sent
        // as a KEYCODE_ENTER key event.
        assertEquals("ab" to listOf(KeyEvent.KEYCODE_ENTER), host.text.toString() to host.keys)
        assertEquals(service.getString(R.string.status_password), status())
        host = open(TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_SEND)
        type("a↵")
        // With IME_ACTION_SEND, ↵ performs the action instead of breaking the line.
        assertEquals("a" to listOf(EditorInfo.IME_ACTION_SEND), host.text.toString() to host.actions)
        assertEquals(service.getString(R.string.status_direct), status())
        open(TYPE_CLASS_NUMBER)
        // A number field opens on the symbols page, so "@" is found without pressing the symbols
        // key.
        key("@")
    }
}
