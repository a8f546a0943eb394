/*
 * Models a voice recording as nothing yet, under way since a start time, or finished with its
 * length.
 */
package com.fennobex.clavier

/** Where the voice recording stands. */
sealed interface RecordingState {

    data object Idle : RecordingState

    data class Recording(
        val fileName: String,
        val startedAtMs: Long,
    ) : RecordingState

    data class Recorded(
        val fileName: String,
        val durationMs: Long,
    ) : RecordingState
}
