package com.fennobex.clavier

import com.fennobex.clavier.translation.LanguagePair

/**
 * Where a held dictation is, seen from the keyboard. The language pair is carried from the hold
 * into sending.
 */
sealed interface DictationPhase {
    data object Idle : DictationPhase

    /**
     * The pair is set when the hold begins and is carried unchanged into Sending.
     */
    data class Holding(val pair: LanguagePair) : DictationPhase

    /** The dictation is out and a reply is awaited; the ticket identifies this request. */
    data class Sending(val pair: LanguagePair, val ticket: Int) : DictationPhase
}
