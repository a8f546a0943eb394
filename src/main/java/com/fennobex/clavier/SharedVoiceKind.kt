package com.fennobex.clavier

/** The kinds of shared voice files, with their folder and default MIME type. */
enum class SharedVoiceKind(val directory: String, val mimeType: String) {
    /**
     * Only a fallback: mimeTypeOf gives .ogg and .mp4 translations their own types.
     */
    TRANSLATION("voice", "audio/mpeg"),
    RECORDING("recordings", "audio/mp4"),
}
