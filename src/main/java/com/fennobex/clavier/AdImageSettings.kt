package com.fennobex.clavier

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.fennobex.clavier.translation.VoiceCloneClient
import com.fennobex.clavier.translation.VoiceEndpoints
import com.fennobex.clavier.translation.VoiceFailure
import com.fennobex.clavier.translation.VoiceOutcome

/**
 * The ad image panel in Settings: the picture the voice server puts in the
 * videos it makes for messengers. The user uploads an image of their own or a
 * bundled preset, or asks the server to go back to its default.
 */
class AdImageSettings(
    private val activity: Activity,
    private val prefs: KeyboardPrefs,
    private val worker: ExecutorWorker,
    private val saveServerSettings: () -> Boolean,
) {

    private val state: TextView = activity.findViewById(R.id.ad_state)
    private val preview: ImageView = activity.findViewById(R.id.ad_preview)
    private val result: TextView = activity.findViewById(R.id.ad_result)
    private val choose: Button = activity.findViewById(R.id.ad_choose)
    private val fennobex: Button = activity.findViewById(R.id.ad_preset_fennobex)
    private val qfort: Button = activity.findViewById(R.id.ad_preset_qfort)
    private val reset: Button = activity.findViewById(R.id.ad_reset)

    private val deviceId = prefs.deviceId(activity)

    /** An upload or reset is running; the buttons wait for it. */
    private var isBusy = false

    // The server keeps the only copy of a custom image; its preview lives as long as this screen.
    private var picked: Bitmap? = null

    init {
        // The activity passes the result for REQUEST_IMAGE back through onPicked.
        choose.setOnClickListener {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            activity.startActivityForResult(pick, REQUEST_IMAGE)
        }
        fennobex.setOnClickListener { sendPreset(Preset.FENNOBEX) }
        qfort.setOnClickListener { sendPreset(Preset.QFORT) }
        reset.setOnClickListener {
            upload(custom = false, preset = "") { it.resetAdImage(deviceId) }
        }
        render()
    }

    /** Uploads the image the user picked; a null [uri] or an unreadable file is reported. */
    fun onPicked(uri: Uri?) {
        // Any failure to open or read (a missing file, a refused permission) counts as unreadable.
        val image = runCatching {
            uri?.let { activity.contentResolver.openInputStream(it) }?.use { it.readBytes() }
        }.getOrNull()
        if (image == null) {
            showResult(activity.getString(R.string.ad_error_unreadable))
            return
        }
        upload(
            custom = true,
            preset = "",
            // Decoded only once the server holds it, so a failed upload keeps the old preview.
            onSuccess = { picked = BitmapFactory.decodeByteArray(image, 0, image.size) },
        ) { it.setAdImage(image, deviceId) }
    }

    private fun sendPreset(preset: Preset) {
        // Small bundled PNGs, so reading them here does not hold up the screen.
        val image = activity.resources.openRawResource(preset.drawable).use { it.readBytes() }
        upload(custom = false, preset = preset.wire) { it.setAdImage(image, deviceId) }
    }

    /**
     * Runs [call] on the worker; only a confirmed call stores [custom] and
     * [preset], so a failure leaves the state shown as it was.
     */
    private fun upload(
        custom: Boolean,
        preset: String,
        onSuccess: () -> Unit = {},
        call: (VoiceCloneClient) -> VoiceOutcome<Boolean>,
    ) {
        if (isBusy) return
        // On null, client() has already shown the error.
        val client = client() ?: return
        isBusy = true
        showResult(activity.getString(R.string.ad_sending))
        render()

        worker.submit(
            task = {
                val outcome = call(client)
                if (outcome is VoiceOutcome.Success) {
                    prefs.adImageCustom = custom
                    prefs.adImagePreset = preset
                }
                outcome
            },
            onError = {
                isBusy = false
                showResult(activity.getString(R.string.ad_error_unreachable))
                render()
            },
            onResult = { outcome ->
                isBusy = false
                val message = when (outcome) {
                    is VoiceOutcome.Success -> {
                        onSuccess()
                        R.string.ad_done
                    }
                    is VoiceOutcome.Failure -> when (outcome.reason) {
                        VoiceFailure.TOO_LARGE -> R.string.ad_error_too_large
                        // The client's own check and the server's 400/415 both mean "not an image".
                        VoiceFailure.INVALID_REQUEST -> R.string.ad_error_unreadable
                        else -> R.string.ad_error_unreachable
                    }
                }
                showResult(activity.getString(message))
                render()
            },
        )
    }

    private fun client(): VoiceCloneClient? {
        // Same order as VoiceCloneSettings: a failed save or an unusable URL gives one message.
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
        result.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    private fun render() {
        val preset = Preset.entries.firstOrNull { it.wire == prefs.adImagePreset }
        state.text = when {
            prefs.adImageCustom -> activity.getString(R.string.ad_state_custom)
            preset != null ->
                activity.getString(R.string.ad_state_preset, activity.getString(preset.label))
            else -> activity.getString(R.string.ad_state_default)
        }
        // A custom image picked before this screen opened is not held, so null clears the preview.
        if (prefs.adImageCustom) {
            preview.setImageBitmap(picked)
        } else {
            preview.setImageResource(preset?.drawable ?: R.drawable.ad_default)
        }
        for (button in listOf(choose, fennobex, qfort, reset)) button.isEnabled = !isBusy
    }

    /** The bundled images; [wire] is what prefs store as the preset's name. */
    private enum class Preset(val wire: String, val drawable: Int, val label: Int) {
        FENNOBEX("fennobex", R.drawable.ad_default, R.string.ad_preset_label_fennobex),
        QFORT("qfort", R.drawable.ad_qfort, R.string.ad_preset_label_qfort),
    }

    companion object {
        /** SettingsActivity hands the result for this request code to onPicked. */
        const val REQUEST_IMAGE = 8
    }
}
