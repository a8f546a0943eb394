package com.fennobex.clavier

import com.fennobex.clavier.translation.VoiceFailure
import com.fennobex.clavier.translation.VoiceKind
import com.fennobex.clavier.translation.VoiceOutcome
import com.fennobex.clavier.translation.VoiceTranslation

/**
 * Decides the outcome of a dictation. Pure, so every branch of a translation produces a state
 * the screen can leave.
 */
object VoiceDictation {

    /** A full translation came back. */
    fun afterVoice(outcome: VoiceOutcome<VoiceTranslation>): DictationStep = when (outcome) {
        is VoiceOutcome.Failure -> DictationStep.Report(outcome.reason)
        is VoiceOutcome.Success -> {
            val result = outcome.value
            // Held in a local so the null check below narrows it to non-null for Deliver.
            val audio = result.audio
            when {
                // An empty transcript or translation means nothing was spoken; the user is told
                // so rather than left waiting.
                result.text.isBlank() || result.translation.isBlank() -> DictationStep.Report(VoiceFailure.NO_SPEECH)
                // Checked after the blank test, so a result that is blank and has no audio reports
                // NO_SPEECH. Text without audio cannot be delivered, so it counts as a malformed
                // response.
                audio == null -> DictationStep.Report(VoiceFailure.INVALID_RESPONSE)
                else -> DictationStep.Deliver(result.translation.trim(), audio, result.voice, result.video)
            }
        }
    }

    /** Same-language mode: the original re-synthesised in the user's cloned voice. */
    fun afterOriginal(outcome: VoiceOutcome<VoiceTranslation>): DictationStep = when (outcome) {
        is VoiceOutcome.Failure -> DictationStep.Report(outcome.reason)
        is VoiceOutcome.Success -> {
            val audio = outcome.value.audio
            // No text is inserted in this mode, so only the audio decides. The voice is always
            // CLONE.
            if (audio == null) DictationStep.Report(VoiceFailure.INVALID_RESPONSE)
            else DictationStep.Deliver("", audio, VoiceKind.CLONE, outcome.value.video)
        }
    }
}
