package com.fennobex.clavier

import com.fennobex.clavier.translation.LanguagePair

/** The press-to-send mic state machine: press starts listening, release sends the utterance. */
class MicHold {
    /**
     * This is bumped on every send and on cancel, so results from an earlier or cancelled send
     * fail isCurrent.
     */
    private var ticket = 0

    var phase: DictationPhase = DictationPhase.Idle
        private set

    val isHolding get() = phase is DictationPhase.Holding
    val isSending get() = phase is DictationPhase.Sending

    /** False unless idle — one dictation at a time. */
    fun press(pair: LanguagePair): Boolean {
        if (phase != DictationPhase.Idle) return false
        phase = DictationPhase.Holding(pair)
        return true
    }

    fun release(): DictationPhase.Sending? {
        val holding = phase as? DictationPhase.Holding ?: return null
        // The ticket is pre-incremented, so the first ticket is 1 and the initial value 0 is never
        // current.
        return DictationPhase.Sending(holding.pair, ++ticket).also { phase = it }
    }

    /** Starts a send directly from Idle, without a hold. */
    fun resend(pair: LanguagePair): DictationPhase.Sending? {
        if (phase != DictationPhase.Idle) return null
        return DictationPhase.Sending(pair, ++ticket).also { phase = it }
    }

    fun isCurrent(ticket: Int): Boolean {
        val sending = phase as? DictationPhase.Sending ?: return false
        return sending.ticket == ticket
    }

    /** Returns to Idle if [ticket] is still the current send. */
    fun finish(ticket: Int) {
        if (isCurrent(ticket)) phase = DictationPhase.Idle
    }

    /** The full reset: returns to Idle and invalidates any ticket already handed out. */
    fun cancel() {
        // The ticket is bumped even from Idle, so every ticket already issued is invalidated.
        ticket++
        phase = DictationPhase.Idle
    }
}
