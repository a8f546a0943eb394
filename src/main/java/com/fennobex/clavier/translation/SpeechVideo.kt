package com.fennobex.clavier.translation

/**
 * Spoken video: the complete bytes of a video file.
 */
class SpeechVideo(val bytes: ByteArray) {
    /**
     * Content equality; hashCode below must stay consistent with it.
     */
    override fun equals(other: Any?): Boolean = other is SpeechVideo && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "SpeechVideo(${bytes.size} bytes)"
}
