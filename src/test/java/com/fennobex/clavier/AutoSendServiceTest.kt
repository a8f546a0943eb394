package com.fennobex.clavier

import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AutoSendServiceTest {
    private lateinit var svc: AutoSendService

    private fun node(text: String? = null, top: Int = 0, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = WHATSAPP
            this.text = text
            setBoundsInScreen(Rect(0, top, 100, top + 10))
            children.forEach { shadowOf(this).addChild(it) }
        }

    /** A stand-in share screen: search box, scrolling chat list, send button. */
    private inner class Share(vararg titles: String) {
        val search = node().apply { isEditable = true }
        val rows = titles.map { node(it).apply { isClickable = true } }
        val send = node("Send").apply { isClickable = true }
        val root = node(null, 0, search, node(null, 0, *rows.toTypedArray()).apply { isScrollable = true }, send)
    }

    @Before
    fun connect() {
        svc = Robolectric.setupService(AutoSendService::class.java)
        svc.onServiceConnected()
        // The conversation on screen when the audio is shared; its title is its topmost text.
        shadowOf(svc).setRootInActiveWindow(node(null, 0, node("hello", 300), node("Ann", 20)))
        AutoSendService.armFor(WHATSAPP)
    }

    private fun event(type: Int) = AccessibilityEvent.obtain(type).apply { packageName = WHATSAPP }

    @After
    fun disconnect() = svc.onDestroy()

    @Test
    fun `armed, it searches the chat, presses its row, then send`() {
        val share = Share("Anna", "Ann")
        shadowOf(svc).setRootInActiveWindow(share.root)
        // Only a window opened after the arming is read: the conversation still on screen is not.
        svc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        assertEquals(emptyList<Int>(), shadowOf(share.search).performedActions)
        svc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        assertEquals(listOf(ACTION_SET_TEXT), shadowOf(share.search).performedActions)
        // Rows are read only once the search text has landed; the shadow doesn't apply SET_TEXT.
        assertEquals(AutoStep.Wait, svc.step(share.root))
        share.search.text = "Ann"
        assertEquals(AutoStep.ClickRow(1), svc.step(share.root))
        assertEquals(listOf(ACTION_CLICK), shadowOf(share.rows[1]).performedActions)
        assertEquals(AutoStep.Wait, svc.step(share.root))
        share.rows[1].isChecked = true
        assertEquals(AutoStep.ClickSend, svc.step(share.root))
        assertEquals(listOf(ACTION_CLICK), shadowOf(share.send).performedActions)
        assertEquals(AutoStep.Done, svc.step(share.root))
        assertEquals(AutoStep.Wait, svc.step(Share("Ann").root))
    }

    @Test
    fun `two rows of the title stop it with a toast, a lapsed arming, another app or the service off arm nothing`() {
        val share = Share("Ann", "Ann")
        svc.step(share.root)
        share.search.text = "Ann"
        assertEquals(AutoStep.Abort(AbortReason.AMBIGUOUS), svc.step(share.root))
        assertEquals(svc.getString(R.string.autosend_stopped), ShadowToast.getTextOfLatestToast())
        share.rows.forEach { assertEquals(emptyList<Int>(), shadowOf(it).performedActions) }

        AutoSendService.armFor("org.telegram.messenger")
        assertEquals(AutoStep.Wait, svc.step(Share("Ann").root))
        AutoSendService.armFor(WHATSAPP)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        assertEquals(AutoStep.Wait, svc.step(Share("Ann").root))
        svc.onDestroy()
        AutoSendService.armFor(WHATSAPP)
        assertEquals(AutoStep.Wait, svc.step(Share("Ann").root))
    }

    @Test
    fun `a wrong selection aborts, a missing chat aborts, no screen waits`() {
        fun screen(selected: String? = null, count: Int = if (selected == null) 0 else 1, canSend: Boolean = true) =
            ShareScreen(listOf("Bob", "Ann, @ann"), "Ann", count, selected, canSend)
        val wrong = AutoStep.Abort(AbortReason.WRONG_SELECTION)
        assertEquals(wrong, nextStep(screen(selected = "Bob"), "Ann", null))
        assertEquals(wrong, nextStep(screen(selected = "Ann, Bob", count = 2), "Ann", AutoStep.ClickRow(0)))
        assertEquals(AutoStep.Wait, nextStep(screen(selected = "Ann", canSend = false), "Ann", AutoStep.ClickRow(0)))
        assertEquals(AutoStep.Abort(AbortReason.NOT_FOUND), nextStep(screen(), "Ann", AutoStep.Search("Ann")))
        assertEquals(AutoStep.Wait, nextStep(null, "Ann", AutoStep.Search("Ann")))
    }

    private companion object {
        const val WHATSAPP = "com.whatsapp"
    }
}
