package com.fennobex.clavier.translation

/**
 * What translates what the user types: debounce, ordering of responses, stale results
 * discarded, commit.
 *
 * Work is poured through the translator, worker and scheduler abstractions.
 *
 * Only [worker] gets off the caller's thread. Which answer counts is decided by a generation
 * counter, not by how long the network takes: an answer to an older request is discarded.
 */
class TranslationSession(
    private val translator: Translator,
    private val worker: Worker,
    private val scheduler: Scheduler,
    mode: TranslationMode,
    pair: LanguagePair,
    private val debounceMs: Long = DEFAULT_DEBOUNCE_MS,
    private val listener: (TranslationState) -> Unit,
) {
    /**
     * Changed only through publish, which also notifies the listener.
     */
    var state: TranslationState = TranslationState.Empty
        private set

    var mode: TranslationMode = mode
        set(value) {
            // Without this check, reassigning the same mode would bump the generation and discard
            // an answer in flight.
            if (field == value) return
            field = value
            refresh()
        }

    var pair: LanguagePair = pair
        set(value) {
            // Same as for mode: an equal pair must not invalidate the pending answer.
            if (field == value) return
            field = value
            refresh()
        }

    /**
     * Bumped on every refresh and request; deliver drops any answer tagged with an older value.
     */
    private var generation = 0
    private var source: String = ""
    private var debounce: Cancellable? = null
    private val commitCallbacks = ArrayList<(TranslationState) -> Unit>()

    /**
     * Called on every text change.
     */
    fun onSourceChanged(text: String) {
        // Repeated identical text must not restart the debounce or discard a pending answer.
        if (text == source) return
        source = text
        refresh()
    }

    /** Translates now, without waiting out the debounce. */
    fun translateNow() {
        // Skips when this text is already translated or awaiting its answer, avoiding a duplicate
        // request.
        if (source.isNotBlank() && !isUpToDateOrInFlight()) request()
    }

    /**
     * Returns the text to put in the field once the translation pending at the time of the call
     * has arrived (or failed).
     *
     * A request in LIVE mode can already be in flight for the very text we are about to commit.
     * It is this one, not a second identical one, that is waited for.
     */
    fun resolveForCommit(callback: (TranslationState) -> Unit) {
        val current = state
        val upToDate = current is TranslationState.Translated && current.source == source
        // Blank text resolves at once with the current state, without a request.
        if (source.isBlank() || upToDate) {
            callback(current)
            return
        }
        commitCallbacks.add(callback)

        // A Pending state for this exact text will reach deliver, which drains the queued
        // callbacks.
        val inFlight = (current as? TranslationState.Pending)?.source == source
        if (!inFlight) request()
    }

    private fun isUpToDateOrInFlight(): Boolean = when (val current = state) {
        is TranslationState.Translated -> current.source == source
        is TranslationState.Pending -> current.source == source
        else -> false
    }

    private fun refresh() {
        debounce?.cancel()
        debounce = null
        // Bumped even when no request follows, so an answer for older text is dropped.
        generation++

        if (source.isBlank()) {
            // Delivered, not only published: a waiting commit resolves as blank text does, rather
            // than outliving its text and sending the next text at once.
            deliver(generation, TranslationState.Empty)
            return
        }

        publish(TranslationState.Draft(source))

        // A commit is waiting: skip the debounce.
        if (commitCallbacks.isNotEmpty()) {
            request()
        } else if (mode == TranslationMode.LIVE) {
            // AFTER mode only shows a draft; translation waits for translateNow or a commit.
            debounce = scheduler.schedule(debounceMs) {
                // Cleared first so request does not cancel a callback that has already fired.
                debounce = null
                request()
            }
        }
    }

    private fun request() {
        debounce?.cancel()
        debounce = null
        // Invalidates every earlier request still running.
        generation++
        val myGeneration = generation
        // Text and pair are captured now; later edits cannot change what this request translates.
        val text = source
        val pair = pair

        publish(TranslationState.Pending(text))

        // Same language on both sides: a failure keeps the text as its own translation.
        val nothingToDo = pair.isSameLanguage

        // A thrown failure in the task is reported as UNREACHABLE.
        worker.submit(
            task = { translator.translate(text, pair) },
            onError = { deliver(myGeneration, failed(nothingToDo, text, FailureReason.UNREACHABLE)) },
            onResult = { outcome ->
                val result = when (outcome) {
                    is TranslationOutcome.Success ->
                        TranslationState.Translated(text, outcome.text)
                    is TranslationOutcome.Failure -> failed(nothingToDo, text, outcome.reason)
                }
                deliver(myGeneration, result)
            },
        )
    }

    private fun failed(
        nothingToDo: Boolean,
        text: String,
        reason: FailureReason,
    ): TranslationState = when {
        // For a same-language pair, any failure yields the source text as its translation.
        nothingToDo -> TranslationState.Translated(text, text)
        else -> TranslationState.Failed(text, reason)
    }

    private fun deliver(myGeneration: Int, result: TranslationState) {
        // A newer request is on its way: this answer is for a past the user no longer sees.
        if (myGeneration != generation) return

        publish(result)

        // Copied and cleared before invoking, so a callback that queues another does not alter the
        // list being iterated.
        val callbacks = commitCallbacks.toList()
        commitCallbacks.clear()
        callbacks.forEach { it(result) }
    }

    private fun publish(newState: TranslationState) {
        state = newState
        listener(newState)
    }

    companion object {
        /** Time after the last keystroke before firing a translation. */
        const val DEFAULT_DEBOUNCE_MS = 600L
    }
}
