package com.fennobex.clavier.translation

/** The spoken translation; audio may be absent. */
data class VoiceTranslation(
    val text: String,
    val translation: String,
    val audio: SpeechAudio?,
    val voice: VoiceKind = VoiceKind.CLONE,
    val video: SpeechVideo? = null,
)
