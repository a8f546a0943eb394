package com.fennobex.clavier

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import com.fennobex.clavier.translation.Cancellable
import com.fennobex.clavier.translation.Scheduler
import java.io.File

/**
 * Records the microphone to an MP4/AAC cache file and enforces the length limit.
 *
 * This is the hardware half; the decisions it acts on — when to stop, what to call the file,
 * whether the take is worth sending — live in [VoiceRecording].
 */
class VoiceRecorder(
    private val context: Context,
    private val scheduler: Scheduler,
    /** The cache subfolder this caller's take is written to. */
    private val folder: String = SharedVoiceKind.RECORDING.directory,
    maxDurationMs: Long = VoiceRecording.MAX_DURATION_MS,
    private val onChanged: () -> Unit,
) {

    private val recording = VoiceRecording(maxDurationMs)
    private var recorder: MediaRecorder? = null
    private var tick: Cancellable? = null

    val state: RecordingState get() = recording.state

    /** Whether the user has granted microphone access to this app. */
    fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** The label displayed inside the mic. */
    fun progressLabel(): String = recording.progressLabel(now())

    /**
     * Begins recording into this recorder's folder. Returns false when the microphone cannot be
     * opened.
     */
    fun start(): Boolean {
        // When VoiceRecording hands back no file name, nothing starts and true is returned, so the
        // caller does not treat it as a microphone failure.
        val file = recording.start(now()) ?: return true

        // Only the newest take is ever kept.
        val dir = directory().apply {
            mkdirs()
            // Earlier takes are deleted before the microphone is opened. They are gone even if
            // opening fails.
            listFiles()?.forEach { it.delete() }
        }

        val media = newMediaRecorder()
        return try {
            media.setAudioSource(MediaRecorder.AudioSource.MIC)
            media.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            media.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono AAC at 64 kbit/s is about 8,000 bytes a second, so a 60 s take is roughly 480
            // KB.
            media.setAudioChannels(1)
            media.setAudioSamplingRate(SAMPLE_RATE_HZ)
            media.setAudioEncodingBitRate(BIT_RATE)
            // The system stops the recorder for us at the limit; we still enforce it on a tick.
            media.setMaxDuration(recording.maxDurationMs.toInt())
            media.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stop()
            }
            media.setOutputFile(File(dir, file).path)

            // MediaRecorder requires every setter before prepare, and prepare before start.
            media.prepare()
            media.start()
            // Assigned only after start succeeds. The catch's release is then the only one, and
            // discard finds no recorder to release again.
            recorder = media
            scheduleTick()
            onChanged()
            true
        } catch (e: Exception) {
            // Throws if the microphone cannot be opened. Release the native recorder now so a
            // failure does not leave it held.
            media.release()
            discard()
            false
        }
    }

    /**
     * Stops recording and keeps the file if it is worth sending, discards it otherwise.
     *
     * "Worth sending" is asked of the recorder rather than assumed: [MediaRecorder.stop] can
     * throw on a very short take, which is treated as a cancelled take instead of a crash.
     */
    fun stop(): RecordingState {
        // The listener, the tick and the user may all call stop. Every call after the first
        // returns the state without touching the released recorder.
        val media = recorder ?: return recording.state
        // Cleared before stopping, so a stop re-entered while this one runs returns early.
        recorder = null
        cancelTick()

        val completed = try {
            media.stop()
            true
        } catch (_: RuntimeException) {
            false
        } finally {
            // Frees the native recorder whether stop returned or threw.
            media.release()
        }

        // Read before stop or cancel moves the state away from Recording, after which the name is
        // no longer available.
        val file = (recording.state as? RecordingState.Recording)?.fileName
        if (completed) recording.stop(now()) else recording.cancel()

        // A take that was not kept leaves its file behind. It has done its job.
        if (recording.state == RecordingState.Idle && file != null) File(directory(), file).delete()

        onChanged()
        return recording.state
    }

    /** Throws away the current take and anything recorded before it. */
    fun discard() {
        // Releases without stopping, then empties the folder, so a half-written file does not
        // survive.
        recorder?.release()
        recorder = null
        cancelTick()
        directory().listFiles()?.forEach { it.delete() }
        recording.cancel()
        onChanged()
    }

    /** Discards a running take; otherwise forgets the recording state and leaves the file in place. */
    fun forget() {
        if (recorder != null) discard() else recording.cancel()
    }

    /** The file to hand to the engine, if there is one. */
    fun recordedFile(): File? = recording.recordedFile()?.let { File(directory(), it).takeIf(File::isFile) }

    private fun directory(): File = File(context.cacheDir, folder)

    /** Checks the limit at a fine enough grain to feel instant, instead of only at the cap. */
    private fun scheduleTick() {
        // Cleared first so the handle never points at a callback that has already run.
        tick = scheduler.schedule(TICK_MS) {
            tick = null
            when {
                recording.mustStop(now()) -> stop()
                // Reschedules only while a recorder is open. Once stopped by any path, ticking
                // ends.
                recorder != null -> {
                    onChanged()
                    scheduleTick()
                }
            }
        }
    }

    private fun cancelTick() {
        tick?.cancel()
        tick = null
    }

    /**
     * The no-argument constructor is deprecated from API 31, where the Context one is used.
     */
    @Suppress("DEPRECATION")
    private fun newMediaRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()

    /**
     * Wall-clock time. Changing the device clock mid-take shifts the durations VoiceRecording
     * computes.
     */
    private fun now() = System.currentTimeMillis()

    companion object {
        private const val SAMPLE_RATE_HZ = 44_100

        private const val BIT_RATE = 64_000

        // Refreshes the label twice a second, and stops at most about 500 ms past the limit if the
        // system has not stopped it already.
        private const val TICK_MS = 500L

        // Matches directory() only for recorders built with the default folder.
        fun directory(context: Context): File = File(context.cacheDir, SharedVoiceKind.RECORDING.directory)
    }
}
