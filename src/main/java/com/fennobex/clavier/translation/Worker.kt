/*
 * Declares submit: a task plus result and error callbacks, with onError defaulting to a no-op.
 */
package com.fennobex.clavier.translation

interface Worker {
    fun <T> submit(task: () -> T, onError: (Throwable) -> Unit = {}, onResult: (T) -> Unit)
}
