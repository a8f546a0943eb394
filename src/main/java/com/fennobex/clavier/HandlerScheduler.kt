/*
 * Posts each action to the main looper after its delay; cancelAll touches only this instance's own
 * handler.
 */
package com.fennobex.clavier

import android.os.Handler
import android.os.Looper
import com.fennobex.clavier.translation.Cancellable
import com.fennobex.clavier.translation.Scheduler

/** Runs delayed actions on the main thread. */
class HandlerScheduler : Scheduler {
    private val handler = Handler(Looper.getMainLooper())

    override fun schedule(delayMs: Long, action: () -> Unit): Cancellable {
        // A fresh Runnable per call gives removeCallbacks a unique target, so cancelling withdraws
        // only this one action.
        val runnable = Runnable { action() }
        handler.postDelayed(runnable, delayMs)
        return Cancellable { handler.removeCallbacks(runnable) }
    }

    /** Withdraws every pending action. */
    fun cancelAll() = handler.removeCallbacksAndMessages(null)
}
