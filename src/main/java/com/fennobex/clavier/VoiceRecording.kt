package com.fennobex.clavier

import java.util.Locale

/** Logique pure d'un enregistrement vocal, sans dépendance Android. */
class VoiceRecording(val maxDurationMs: Long = MAX_DURATION_MS) {
    var state: RecordingState = RecordingState.Idle
        private set

    val isRecording: Boolean
        get() = state is RecordingState.Recording

    /** Démarre l'enregistrement et retourne le nom du fichier, ou null si un enregistrement est déjà en cours. */
    fun start(nowMs: Long): String? {
        // A second start returns null and leaves the running recording's file name and start time
        // unchanged.
        if (isRecording) return null
        val file = fileName(nowMs)
        state = RecordingState.Recording(file, nowMs)
        return file
    }

    /** Termine l'enregistrement ; [MIN_DURATION_MS] en deçà, il est jeté. */
    fun stop(nowMs: Long): RecordingState {
        // Outside a recording, the current state is returned untouched, so a repeated stop keeps
        // an earlier Recorded result.
        val recording = state as? RecordingState.Recording ?: return state
        val duration = elapsed(recording, nowMs)
        // The duration is clamped to maxDurationMs, so a late stop reports at most the maximum.
        // Under 500 ms the file name is dropped and the state goes back to Idle.
        state = if (duration < MIN_DURATION_MS) {
            RecordingState.Idle
        } else {
            RecordingState.Recorded(recording.fileName, duration)
        }
        return state
    }

    fun cancel() {
        state = RecordingState.Idle
    }

    /** True quand le temps autorisé est écoulé et qu'il faut arrêter automatiquement. */
    fun mustStop(nowMs: Long): Boolean {
        val recording = state as? RecordingState.Recording ?: return false
        // The difference is not clamped here. With >=, exactly maxDurationMs already triggers the
        // stop.
        return nowMs - recording.startedAtMs >= maxDurationMs
    }

    /** Nom du fichier à joindre au champ texte, ou null s'il n'y en a pas. */
    fun recordedFile(): String? = (state as? RecordingState.Recorded)?.fileName

    /** Libellé `durée écoulée / durée max` pour l'indicateur d'enregistrement. */
    fun progressLabel(nowMs: Long): String {
        val recording = state as? RecordingState.Recording ?: return ""
        return "${formatDuration(elapsed(recording, nowMs))} / ${formatDuration(maxDurationMs)}"
    }

    /**
     * A clock reading earlier than the start gives 0 instead of a negative duration.
     */
    private fun elapsed(recording: RecordingState.Recording, nowMs: Long): Long =
        (nowMs - recording.startedAtMs).coerceIn(0L, maxDurationMs)

    companion object {
        /** Durée maximale d'un enregistrement : une minute. */
        const val MAX_DURATION_MS = 60_000L

        /** Durée minimale au-dessous de laquelle un enregistrement est considéré comme accidentel. */
        const val MIN_DURATION_MS = 500L

        /** Nom d'un fichier d'enregistrement à partir d'un instant donné (horloge murale). */
        fun fileName(timestampMs: Long): String = "ma-voix-$timestampMs.m4a"

        /** Formate une durée en millisecondes en `m:ss` (ex. 65000 -> "1:05"). */
        fun formatDuration(durationMs: Long): String {
            // Integer division truncates, so 59_999 gives "0:59".
            val totalSeconds = durationMs / 1000
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            // Locale.ROOT keeps ASCII digits whatever the device locale is.
            return String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
        }
    }
}
