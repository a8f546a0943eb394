package com.fennobex.clavier

import com.fennobex.clavier.translation.SpeechAudio
import com.fennobex.clavier.translation.SpeechVideo
import com.fennobex.clavier.translation.VoiceFailure
import com.fennobex.clavier.translation.VoiceKind

/** What a dictation leads to: deliver the translation, or report why not. */
sealed interface DictationStep {
    /**
     * Audio and voice are always present; video is optional and defaults to none.
     */
    data class Deliver(
        val translation: String,
        val audio: SpeechAudio,
        val voice: VoiceKind,
        val video: SpeechVideo? = null,
    ) : DictationStep

    data class Report(val reason: VoiceFailure) : DictationStep
}
