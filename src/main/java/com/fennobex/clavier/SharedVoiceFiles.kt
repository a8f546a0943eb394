package com.fennobex.clavier

import com.fennobex.clavier.translation.Language

/**
 * The names the keyboard gives shared audio files.
 */
object SharedVoiceFiles {

    /**
     * kindOf only accepts this name when the code is 2–3 lowercase letters and the extension is
     * mp3, ogg or mp4.
     */
    fun translationFileName(language: Language, timestampMs: Long, extension: String = "mp3"): String =
        "traduction-${language.code}-$timestampMs.$extension"

    /** `null` for a name the keyboard did not produce. */
    fun mimeTypeOf(name: String): String? {
        // Unrecognised names stop here, before any extension check.
        kindOf(name) ?: return null
        // A recording name always ends in .m4a, so it falls through to the else branch.
        return when {
            name.endsWith(".ogg") -> "audio/ogg"
            name.endsWith(".mp4") -> "video/mp4"
            name.endsWith(".mp3") -> "audio/mpeg"
            else -> SharedVoiceKind.RECORDING.mimeType
        }
    }

    /** `null` for a name the keyboard did not produce. */
    fun kindOf(name: String): SharedVoiceKind? = when {
        TRANSLATION_NAME.matches(name) -> SharedVoiceKind.TRANSLATION
        RECORDING_NAME.matches(name) -> SharedVoiceKind.RECORDING
        else -> null
    }

    /**
     * matches() needs the whole name. 19 digits cover any non-negative Long, and a negative one
     * adds "-", which fails.
     */
    private val TRANSLATION_NAME = Regex("""traduction-[a-z]{2,3}-\d{1,19}\.(mp3|ogg|mp4)""")
    private val RECORDING_NAME = Regex("""ma-voix-\d{1,19}\.m4a""")
}
