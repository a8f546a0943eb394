/*
 * Runs the voice-enrolment panel. Before recording it asks for consent, then the microphone
 * permission, then confirmation on a reading-passage dialog. A finished take goes to a
 * VoiceCloneClient on the worker, and the outcome is shown in the views. The recorder's callback,
 * onRecorderChanged, is the hub: a Recorded state becomes an upload through readAndSend and send,
 * and an Idle that follows Recording is reported as too short. The fields isBusy, unsent and
 * wasRecording are shared between these paths, and render rebuilds every view from them, the
 * recorder and prefs. Forgetting follows the same worker pattern and, on success, resets the
 * stored enrolment, secret and language grants.
 */
package com.fennobex.clavier

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.fennobex.clavier.translation.DeviceIds
import com.fennobex.clavier.translation.Language
import com.fennobex.clavier.translation.VoiceChoice
import com.fennobex.clavier.translation.VoiceCloneClient
import com.fennobex.clavier.translation.VoiceEndpoints
import com.fennobex.clavier.translation.VoiceOutcome
import java.io.File
import java.io.IOException

/**
 * The phone-side voice-cloning panel in Settings: enrol the user's own voice
 * from a short recording, watch the recording being made, and forget.
 */
class VoiceCloneSettings(
    private val activity: Activity,
    private val prefs: KeyboardPrefs,
    private val worker: ExecutorWorker,
    scheduler: HandlerScheduler,
    private val saveServerSettings: () -> Boolean,
    private val onVoiceListChanged: () -> Unit = {},
) {

    private val state: TextView = activity.findViewById(R.id.clone_state)
    private val device: TextView = activity.findViewById(R.id.clone_device)
    private val record: Button = activity.findViewById(R.id.clone_record)
    private val result: TextView = activity.findViewById(R.id.clone_result)
    private val retry: Button = activity.findViewById(R.id.clone_retry)
    private val forget: Button = activity.findViewById(R.id.clone_forget)
    private val languageButton: Button = activity.findViewById(R.id.clone_language)
    private val cloneLanguages: LinearLayout = activity.findViewById(R.id.clone_languages)
    private val passage: TextView = activity.findViewById(R.id.clone_passage)

    // The trailing lambda runs onRecorderChanged for each state change the recorder reports, and
    // VoiceEnrollment.MAX_DURATION_MS caps the length of one take.
    private val recorder = VoiceRecorder(
        context = activity,
        scheduler = scheduler,
        folder = SAMPLE_FOLDER,
        maxDurationMs = VoiceEnrollment.MAX_DURATION_MS,
    ) { onRecorderChanged() }

    // Read once at construction. The same id is sent with both enrol and forget, and its short
    // form is shown in the device line.
    private val deviceId = prefs.deviceId(activity)

    /** A sample held for an explicit retry. */
    private var unsent: ByteArray? = null

    /** Something is being sent or forgotten; nothing else may start. */
    private var isBusy = false

    // True when the previous recorder callback saw Recording. It lets an Idle that follows a
    // Recording, rather than a Recorded, be reported as a take that ended too short.
    private var wasRecording = false

    init {
        device.text = activity.getString(R.string.clone_device, DeviceIds.shortForm(deviceId))
        record.setOnClickListener { onRecordClicked() }
        // Resends the held sample without recording again. The tap does nothing while unsent is
        // null.
        retry.setOnClickListener { unsent?.let(::send) }
        forget.setOnClickListener { confirmForget() }
        languageButton.setOnClickListener { pickLanguage() }

        // Built once: one check box per language, in the enum's order.
        for (language in Language.entries) {
            // The tag carries the Language, so renderCloneLanguages maps each box back to its
            // language without depending on child order.
            val checkBox = CheckBox(activity).apply {
                text = language.nativeName
                tag = language
            }
            cloneLanguages.addView(checkBox)
        }
        // Runs last in init, so the views show the stored prefs before the user touches anything.
        render()
    }

    /**
     * What a finished recording is enrolled in: the chosen clone language, or
     * else the source language of the current pair.
     */
    private fun currentLanguage(): Language = prefs.cloneLanguage ?: prefs.pair.source

    /**
     * Let the user choose which language the voice is recorded in.
     *
     * Refused while recording.
     */
    private fun pickLanguage() {
        // Ignored during a take, so the passage shown while the user reads stays the same until
        // the take ends.
        if (recorder.state is RecordingState.Recording) return
        val languages = Language.entries
        AlertDialog.Builder(activity)
            .setTitle(R.string.clone_language_pick)
            .setItems(languages.map { it.nativeName }.toTypedArray()) { _, which ->
                prefs.cloneLanguage = languages[which]
                // The choice is already stored in prefs.cloneLanguage, and render refreshes both
                // the button text and the passage from it.
                render()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Syncs the language check boxes with the stored set; they are enabled
     * only once a voice is enrolled and nothing is in progress.
     */
    private fun renderCloneLanguages() {
        // The boxes can be used only when a voice is enrolled (enrolledSeconds is non-null) and no
        // upload or forget is running.
        val enabled = prefs.enrolledSeconds != null && !isBusy
        val selected = prefs.cloneLanguages

        for (index in 0 until cloneLanguages.childCount) {
            // Relies on every child being one of the check boxes added in init; any other view
            // would make these casts throw.
            val checkBox = cloneLanguages.getChildAt(index) as CheckBox
            val language = checkBox.tag as Language

            // Clear any old listener before setting the state, or rebuilding
            // the view syncs its own render write back into the store.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = language in selected
            checkBox.isEnabled = enabled
            // Attached only after isChecked is set, so only user taps reach setCloneLanguage,
            // never the value render writes.
            checkBox.setOnCheckedChangeListener { _, nowChecked ->
                setCloneLanguage(language, nowChecked)
            }
        }
    }

    private fun setCloneLanguage(language: Language, granted: Boolean) {
        val current = prefs.cloneLanguages
        // Set arithmetic makes repeats harmless. For example, unchecking B in {A, B} stores {A},
        // and checking A again in {A} leaves {A}.
        prefs.cloneLanguages = if (granted) current + language else current - language
    }

    /**
     * Discards a recording in progress rather than stopping it cleanly, so a
     * take the user walked away from is never enrolled.
     */
    fun onPause() {
        if (recorder.state is RecordingState.Recording) {
            // Cleared first, so if discarding leads to an Idle callback, that Idle is not reported
            // as a too-short take.
            wasRecording = false // not a "too short" failure: they left
            recorder.discard()
            // Hides the progress line that the recording showed.
            showResult(null)
        }
    }

    fun onPermissionResult(granted: Boolean) {
        // On a grant, the flow continues at the passage dialog, where onRecordClicked stopped to
        // ask for the permission. A denial only shows a message.
        if (granted) {
            confirmReadingThenRecord()
        } else {
            showResult(activity.getString(R.string.clone_mic_denied))
        }
    }

    /**
     * Shows the passage the user can read aloud; recording starts only on the
     * confirming tap.
     */
    private fun confirmReadingThenRecord() {
        val language = currentLanguage()
        AlertDialog.Builder(activity)
            .setTitle(R.string.clone_read_title)
            .setMessage(activity.getString(R.string.clone_read_hint) + "\n\n" +
                VoiceReadingText.passageFor(language))
            .setPositiveButton(R.string.clone_read_start) { _, _ -> startRecording() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun onRecordClicked() {
        // Checked before isBusy, so a running take can always be stopped. Stopping ends up in
        // onRecorderChanged.
        if (recorder.state is RecordingState.Recording) {
            recorder.stop()
            return
        }
        if (isBusy) return

        // The gates run in order: consent, then permission, then the passage dialog. Each gate
        // that is missing returns here and resumes later, through the consent dialog or
        // onPermissionResult.
        if (!prefs.voiceCloneConsent) {
            askConsent()
            return
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
            return
        }
        confirmReadingThenRecord()
    }

    /**
     * Explicit consent for *this* feature, asked before the first recording.
     */
    private fun askConsent() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.clone_consent_title)
            .setMessage(R.string.clone_consent)
            .setPositiveButton(R.string.clone_consent_yes) { _, _ ->
                prefs.voiceCloneConsent = true
                // Re-enters with consent now stored, so the busy and permission checks run again.
                onRecordClicked()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun startRecording() {
        // A new take drops any held sample, so the retry button hides.
        unsent = null
        showResult(null)
        // A false return means the recorder did not start. render still runs, so the button keeps
        // its record label.
        if (!recorder.start()) {
            showResult(activity.getString(R.string.clone_mic_failed))
        }
        render()
    }

    private fun onRecorderChanged() {
        when (val rec = recorder.state) {
            is RecordingState.Recording ->
                showResult(
                    activity.getString(R.string.clone_recording, recorder.progressLabel())
                )

            is RecordingState.Recorded -> {
                // Fetched before recorder.forget(). From here this method is responsible for the
                // file: it is either deleted or handed to readAndSend, which deletes it.
                val file = recorder.recordedFile()
                recorder.forget()

                // A missing file and a duration that VoiceEnrollment.isLongEnough rejects are
                // treated the same way: too short.
                if (file == null || !VoiceEnrollment.isLongEnough(rec.durationMs)) {
                    // Nothing usable: drop the file and prompt again.
                    file?.delete()
                    showResult(activity.getString(R.string.clone_too_short))
                } else {
                    readAndSend(file)
                }
            }

            RecordingState.Idle -> {
                // An Idle straight after a Recording means the take ended without ever reaching
                // Recorded.
                if (wasRecording) {
                    showResult(activity.getString(R.string.clone_too_short))
                }
            }
        }
        // Taken after handling, so the next callback compares against this state.
        wasRecording = recorder.state is RecordingState.Recording
        render()
    }

    /**
     * Reads the whole sample and sends it; the file is deleted whatever happens.
     */
    private fun readAndSend(file: File) {
        // The finally block deletes the file even when reading fails. After a successful read, the
        // sample lives only in memory, in sample and later unsent.
        val sample = try {
            file.readBytes()
        } catch (_: IOException) {
            null
        } finally {
            file.delete()
        }
        if (sample == null) {
            // A read failure is shown as a server error. No sample is kept, so no retry is
            // offered.
            showResult(activity.getString(R.string.clone_server_error))
            return
        }
        send(sample)
    }

    private fun send(sample: ByteArray) {
        // A null client means client() has already shown its message. isBusy is never set, so
        // nothing needs resetting.
        val client = client() ?: return
        // Set before submitting, so render disables record, forget and the language boxes until
        // onError or onResult clears the flag.
        isBusy = true
        unsent = null
        showResult(activity.getString(R.string.clone_sending))
        render()

        worker.submit(
            task = {
                val outcome = client.enroll(sample, deviceId)
                // Record only what the server confirmed; on Failure nothing
                // persists, including a secret.
                if (outcome is VoiceOutcome.Success) {
                    // These writes happen inside task, on the worker. A new enrolment resets
                    // voiceChoice to null. deviceSecret is replaced only when the server returns
                    // one; otherwise the stored secret stays.
                    prefs.enrolledSeconds = outcome.value.seconds
                    prefs.voiceChoice = null
                    outcome.value.deviceSecret?.let { prefs.deviceSecret = it }
                }
                outcome
            },
            onError = {
                isBusy = false
                // Keep the sample for a retry.
                unsent = sample
                showResult(activity.getString(R.string.clone_server_error))
                render()
            },
            onResult = { outcome ->
                isBusy = false
                when (val result = VoiceEnrollment.resultOf(outcome)) {
                    is EnrollmentResult.Saved -> {
                        // unsent was already cleared before submitting, so a saved enrolment
                        // offers no retry.
                        showResult(
                            activity.getString(
                                R.string.clone_saved,
                                VoiceEnrollment.secondsLabel(result.seconds),
                            )
                        )
                    }
                    EnrollmentResult.TooShort -> {
                        // The sample is not kept here, because only a new recording can fix a take
                        // that is too short.
                        showResult(activity.getString(R.string.clone_too_short))
                    }
                    EnrollmentResult.Unreachable -> {
                        // Unreachable, Busy, Unauthorized and ServerError keep the sample, so
                        // retry can resend it without recording again.
                        unsent = sample
                        showResult(activity.getString(R.string.clone_unreachable))
                    }
                    EnrollmentResult.Busy -> {
                        unsent = sample
                        showResult(activity.getString(R.string.clone_busy))
                    }
                    EnrollmentResult.Unauthorized -> {
                        unsent = sample
                        showResult(activity.getString(R.string.error_token_invalid))
                    }
                    EnrollmentResult.ServerError -> {
                        unsent = sample
                        showResult(activity.getString(R.string.clone_server_error))
                    }
                }
                render()
            },
        )
    }

    /**
     * Double confirmation before the voice is forgotten on the server.
     */
    private fun confirmForget() {
        // The same conditions that disable the forget button, checked again in case the tap
        // arrives anyway.
        if (isBusy || recorder.state is RecordingState.Recording) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.clone_forget_confirm_title)
            .setMessage(R.string.clone_forget_confirm)
            .setPositiveButton(R.string.clone_forget_yes) { _, _ ->
                AlertDialog.Builder(activity)
                    .setTitle(R.string.clone_forget_confirm_title)
                    .setMessage(R.string.clone_forget_confirm_again)
                    .setPositiveButton(R.string.clone_forget_definitely) { _, _ -> forgetVoice() }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun forgetVoice() {
        val client = client() ?: return
        isBusy = true
        showResult(activity.getString(R.string.clone_forgetting))
        render()

        worker.submit(
            task = {
                val outcome = client.forget(deviceId)
                if (outcome is VoiceOutcome.Success) {
                    // Cleared only after the server confirms. render then shows no enrolment and
                    // disables the language boxes.
                    prefs.enrolledSeconds = null
                    // Forgetting forgets the secret too.
                    prefs.deviceSecret = null
                    // The speaker choice and the language grants revert together.
                    prefs.cloneLanguages = Language.entries.toSet()
                    // Only a choice of the user's own voice is reset; any other speaker choice
                    // stays.
                    if (prefs.voiceChoice == VoiceChoice.OWN.wire) {
                        prefs.voiceChoice = null
                    }
                }
                outcome
            },
            onError = {
                isBusy = false
                showResult(activity.getString(R.string.clone_forget_failed))
                render()
            },
            onResult = { outcome ->
                isBusy = false
                showResult(
                    when (outcome) {
                        is VoiceOutcome.Success -> {
                            unsent = null // nothing is left to upload
                            // The Boolean value separates a voice that was removed (true) from a
                            // server that had nothing stored for this device (false).
                            if (outcome.value) {
                                activity.getString(R.string.clone_forgotten)
                            } else {
                                activity.getString(R.string.clone_nothing_to_forget)
                            }
                        }
                        is VoiceOutcome.Failure ->
                            activity.getString(R.string.clone_forget_failed)
                    }
                )
                render()
            },
        )
    }

    private fun client(): VoiceCloneClient? {
        // saveServerSettings runs first on every send and forget, so the client uses the settings
        // as currently entered. A false result, or a null from baseOf, means no client.
        val base = if (saveServerSettings()) VoiceEndpoints.baseOf(prefs.serverUrl) else null
        if (base == null) {
            showResult(activity.getString(R.string.server_url_invalid))
            return null
        }
        return VoiceCloneClient(
            baseUrl = base,
            clientToken = prefs.clientToken.ifBlank { null },
            deviceSecret = prefs.deviceSecret,
        )
    }

    private fun showResult(message: String?) {
        result.text = message ?: ""
        // Only a null message hides the line, and the text is emptied at the same time.
        result.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    private fun render() {
        // Called on every render, including the first one from init, so listeners see each state
        // change.
        onVoiceListChanged()

        val recording = recorder.state is RecordingState.Recording
        state.text = prefs.enrolledSeconds
            ?.let { activity.getString(R.string.clone_state_saved, VoiceEnrollment.secondsLabel(it)) }
            ?: activity.getString(R.string.clone_state_none)

        // The passage is in the same language as the button.
        val language = currentLanguage()
        languageButton.text = activity.getString(R.string.clone_language_button, language.nativeName)
        passage.text = VoiceReadingText.passageFor(language)

        record.setText(if (recording) R.string.clone_stop else R.string.clone_record)
        record.isEnabled = !isBusy
        // Retry shows only when a sample is held, nothing is in flight and no take is running.
        retry.visibility = if (unsent != null && !isBusy && !recording) View.VISIBLE else View.GONE
        forget.isEnabled = !isBusy && !recording
        renderCloneLanguages()
    }

    companion object {
        /**
         * The request code passed to requestPermissions in onRecordClicked. A permission result
         * carrying this code belongs to this panel.
         */
        const val REQUEST_MIC = 7

        /**
         * The folder name given to VoiceRecorder for its sample files.
         */
        private const val SAMPLE_FOLDER = "voice-sample"
    }
}
