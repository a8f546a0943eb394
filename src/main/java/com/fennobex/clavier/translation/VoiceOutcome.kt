/*
 * Result of a voice call: a value, or a VoiceFailure typed Nothing to fit any T.
 */
package com.fennobex.clavier.translation

sealed interface VoiceOutcome<out T> {
    data class Success<out T>(val value: T) : VoiceOutcome<T>
    data class Failure(val reason: VoiceFailure) : VoiceOutcome<Nothing>
}
