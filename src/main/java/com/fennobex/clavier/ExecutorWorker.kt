/*
 * Runs each submitted task on a fixed thread pool, catching and logging any throw, then posts the
 * outcome to the main looper, where onResult or onError is called.
 */
package com.fennobex.clavier

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fennobex.clavier.translation.Worker
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs tasks on a small fixed pool, and hands results back on the main thread. */
class ExecutorWorker(threads: Int = 2) : Worker {
    private val executor: ExecutorService = Executors.newFixedThreadPool(threads)
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var isShutdown = false

    override fun <T> submit(
        task: () -> T,
        onError: (Throwable) -> Unit,
        onResult: (T) -> Unit,
    ) {
        // After shutdown, new tasks are dropped silently and none of their callbacks ever run.
        if (isShutdown) return
        executor.execute {
            val outcome = runCatching(task)
            outcome.exceptionOrNull()?.let { Log.e(TAG, "background task failed", it) }
            mainHandler.post {
                // Checked again on the main thread, since shutdown may come while the task runs or
                // while this post waits in the queue.
                if (!isShutdown) outcome.fold(onSuccess = onResult, onFailure = onError)
            }
        }
    }

    fun shutdown() {
        isShutdown = true
        executor.shutdownNow()
    }

    private companion object {
        const val TAG = "ClavierWorker"
    }
}
