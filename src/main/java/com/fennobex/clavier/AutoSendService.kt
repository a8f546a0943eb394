package com.fennobex.clavier

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

private fun AccessibilityNodeInfo.bounds(): Rect = Rect().also { getBoundsInScreen(it) }

private fun AccessibilityNodeInfo.walk(): Sequence<AccessibilityNodeInfo> = sequence {
    yield(this@walk)
    for (i in 0 until childCount) {
        // A null child is skipped and its later siblings are still walked.
        yieldAll(getChild(i)?.walk() ?: continue)
    }
}
