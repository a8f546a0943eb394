package com.fennobex.clavier.translation

/**
 * Spoken audio: a complete audio file in the given [format].
 */
class SpeechAudio(
    val bytes: ByteArray,
    val format: AudioFormat = AudioFormat.MP3,
) {
    /**
     * Compares byte content, not array identity; hashCode follows the same content.
     */
    override fun equals(other: Any?): Boolean =
        other is SpeechAudio && format == other.format && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = 31 * format.hashCode() + bytes.contentHashCode()

    /**
     * Shows the size only, never the bytes.
     */
    override fun toString(): String = "SpeechAudio(${format.wire}, ${bytes.size} bytes)"
}
