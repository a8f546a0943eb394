package com.fennobex.clavier.translation

/**
 * The audio formats the voice server can answer in.
 *
 * [wire] is the value of the `format=` query and of the answer's `audio_format`; [extension] names
 * the shared file, which SharedVoiceFiles accepts as mp3 or ogg.
 */
enum class AudioFormat(val wire: String, val extension: String) {
    /** The default: left out of the query, and assumed when an answer names no format. */
    MP3("mp3", "mp3"),
    OGG("ogg", "ogg"),
}
