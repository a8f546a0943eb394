package com.fennobex.clavier

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast

private fun AccessibilityNodeInfo.bounds(): Rect = Rect().also { getBoundsInScreen(it) }

private fun AccessibilityNodeInfo.walk(): Sequence<AccessibilityNodeInfo> = sequence {
    yield(this@walk)
    for (i in 0 until childCount) {
        // A null child is skipped and its later siblings are still walked.
        yieldAll(getChild(i)?.walk() ?: continue)
    }
}

/**
 * The next step of the flow, from what the share screen shows ([screen], null while it isn't
 * there), the chat's [title] and the [last] step acted on (null before the search).
 */
internal fun nextStep(screen: ShareScreen?, title: String, last: AutoStep?): AutoStep = when {
    last == AutoStep.ClickSend -> AutoStep.Done
    screen == null -> AutoStep.Wait
    // A selection is checked before anything else, so a wrong one is never sent.
    screen.selectedCount > 0 ->
        if (screen.selectedCount != 1 || !isChat(screen.selectedNames, title)) {
            AutoStep.Abort(AbortReason.WRONG_SELECTION)
        } else if (screen.canSend) {
            AutoStep.ClickSend
        } else {
            AutoStep.Wait
        }
    last == null -> AutoStep.Search(title)
    // A second press on the row would unselect it, so its selection is awaited.
    last is AutoStep.ClickRow -> AutoStep.Wait
    // Rows read before the search text lands are not yet filtered, and could miss the chat.
    ContactMatcher.normalize(screen.searchText) != ContactMatcher.normalize(title) -> AutoStep.Wait
    else -> when (val pick = ContactMatcher.pick(screen.rows, title)) {
        is ContactMatcher.Pick.Found -> AutoStep.ClickRow(pick.index)
        ContactMatcher.Pick.Ambiguous -> AutoStep.Abort(AbortReason.AMBIGUOUS)
        ContactMatcher.Pick.NotFound -> AutoStep.Abort(AbortReason.NOT_FOUND)
    }
}

private fun isChat(names: String?, title: String): Boolean =
    ContactMatcher.pick(listOfNotNull(names), title) is ContactMatcher.Pick.Found

/**
 * The share screen's nodes, read plainly: the editable node is the search box; the first node
 * holding a collection (or scrolling) is the chat list, and its clickable children are the rows,
 * each read from its content description, else from its texts joined with ", " ("Ann, Work", as
 * ContactMatcher expects); a row with a checked node in it is selected; a clickable node whose
 * view id ends in "/send", or whose text or content description is "Send", is the send control.
 * Without a search box and a list the window is not a share screen.
 */
private class ShareNodes(
    val search: AccessibilityNodeInfo,
    val rows: List<AccessibilityNodeInfo>,
    val send: AccessibilityNodeInfo?,
) {
    fun screen(): ShareScreen {
        val selected = rows.filter { row -> row.walk().any { it.isChecked } }
        return ShareScreen(
            rows = rows.map { it.rowText() },
            searchText = search.text?.toString().orEmpty(),
            selectedCount = selected.size,
            selectedNames = selected.ifEmpty { null }?.joinToString(", ") { it.rowText() },
            canSend = send != null,
        )
    }
}

private fun AccessibilityNodeInfo.rowText(): String = contentDescription?.toString()
    ?: walk().mapNotNull { it.text?.toString()?.takeIf(String::isNotBlank) }.joinToString(", ")

private fun readShareNodes(root: AccessibilityNodeInfo?): ShareNodes? {
    val nodes = root?.walk()?.toList() ?: return null
    val search = nodes.firstOrNull { it.isEditable } ?: return null
    val list = nodes.firstOrNull { it.collectionInfo != null || it.isScrollable } ?: return null
    val send = nodes.firstOrNull { node ->
        node.isClickable && (node.viewIdResourceName?.endsWith("/send") == true ||
            listOf(node.text, node.contentDescription).any { it?.toString().equals("send", true) })
    }
    val rows = (0 until list.childCount).mapNotNull(list::getChild).filter { it.isClickable }
    return ShareNodes(search, rows, send)
}

/**
 * Picks the chat the voice message was made in on the messenger's share screen and presses send,
 * once [armFor] has armed it.
 */
class AutoSendService : AccessibilityService() {

    // Public so that a test can connect the service the way the system does.
    public override fun onServiceConnected() {
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onInterrupt() {
        armed = null
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val arming = armed ?: return
        if (event?.packageName?.toString() != arming.packageName) return
        // The conversation is still on screen when the flow is armed, and its message box and
        // message list would read as a share screen: only a window opened after the arming counts.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) arming.opened = true
        if (arming.opened) step(rootInActiveWindow)
    }

    /** Takes the armed flow's next step on the window under [root] and returns it. */
    internal fun step(root: AccessibilityNodeInfo?): AutoStep {
        val arming = armed ?: return AutoStep.Wait
        if (SystemClock.elapsedRealtime() - arming.at > LAPSE_MS) {
            armed = null
            return AutoStep.Wait
        }
        val nodes = readShareNodes(root)
        val step = nextStep(nodes?.screen(), arming.title, arming.last)
        // Search, ClickRow and ClickSend come only with a share screen, so nodes is there for them.
        when (step) {
            is AutoStep.Search -> nodes?.search?.performAction(
                AccessibilityNodeInfo.ACTION_SET_TEXT,
                Bundle().apply {
                    putCharSequence(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                        step.text,
                    )
                },
            )
            is AutoStep.ClickRow ->
                nodes?.rows?.get(step.index)?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            AutoStep.ClickSend -> nodes?.send?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            AutoStep.Done -> armed = null
            is AutoStep.Abort -> {
                armed = null
                // The share screen stays open, so the user finishes by hand.
                Toast.makeText(this, R.string.autosend_stopped, Toast.LENGTH_LONG).show()
            }
            AutoStep.Wait -> Unit
        }
        if (step is AutoStep.Search || step is AutoStep.ClickRow || step == AutoStep.ClickSend) {
            arming.last = step
        }
        return step
    }

    /** One armed send: the app, the chat's title, when it was armed and how far it got. */
    private class Arming(val packageName: String, val title: String, val at: Long) {
        var opened = false
        var last: AutoStep? = null
    }

    companion object {
        /** An arming nobody acts on within this time lapses. */
        private const val LAPSE_MS = 30_000L

        private var instance: AutoSendService? = null
        private var armed: Arming? = null

        /** Whether the system has the service connected. */
        fun isRunning(): Boolean = instance != null

        /**
         * Arms the flow for [packageName] with the title of the chat on screen now: the topmost
         * text of the app's active window, its conversation's toolbar title. With the service off,
         * or another app's window active, nothing is armed and the share screen stays for the user.
         */
        fun armFor(packageName: String) {
            armed = null
            val root = instance?.rootInActiveWindow ?: return
            if (root.packageName?.toString() != packageName) return
            val title = root.walk().filter { !it.text.isNullOrBlank() }
                .minByOrNull { it.bounds().top }?.text ?: return
            armed = Arming(packageName, title.toString(), SystemClock.elapsedRealtime())
        }
    }
}
