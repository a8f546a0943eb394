/*
 * Builds the keyboard's settings screen and keeps each control in step with the stored
 * KeyboardPrefs. Most controls write straight to prefs from their listeners. The server URL and
 * token are only written when saveServerSettings accepts the URL, which happens on pause, before a
 * server test, and when the ad-image or voice-clone helpers ask for it. The stored language pair
 * also sets the locale in attachBaseContext, so changing its source rebuilds the activity. One
 * ExecutorWorker and one HandlerScheduler are shared by the helpers and torn down in onDestroy.
 */
package com.fennobex.clavier

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.fennobex.clavier.translation.FailureReason
import com.fennobex.clavier.translation.HttpTranslator
import com.fennobex.clavier.translation.Language
import com.fennobex.clavier.translation.LanguagePair
import com.fennobex.clavier.translation.ServerUrl
import com.fennobex.clavier.translation.TranslationMode
import com.fennobex.clavier.translation.TranslationOutcome
import java.time.LocalDate

class SettingsActivity : Activity() {
    private lateinit var prefs: KeyboardPrefs
    /**
     * One worker serves testServer and both the ad-image and voice-clone helpers; it is shut down
     * in onDestroy, so nothing may be submitted to it after that.
     */
    private lateinit var worker: ExecutorWorker
    private lateinit var setupState: TextView
    private lateinit var serverUrl: EditText
    private lateinit var clientToken: EditText
    private lateinit var testResult: TextView
    private lateinit var scheduler: HandlerScheduler
    private lateinit var adImage: AdImageSettings
    private lateinit var voiceClone: VoiceCloneSettings
    private lateinit var voicePicker: VoiceChoicePicker

    /**
     * Runs before onCreate, while the prefs field is still unset, so it reads the pair through its
     * own KeyboardPrefs on the raw base context.
     */
    override fun attachBaseContext(newBase: Context) {
        // Resources follow the source language of the stored pair.
        val stored = KeyboardPrefs(newBase).pair.source
        super.attachBaseContext(LocalizedContext.wrap(newBase, stored))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setTitle(R.string.settings_title)
        prefs = KeyboardPrefs(this)
        // A recreate() builds a new activity with a new worker; the old activity's onDestroy shuts
        // down the old one.
        worker = ExecutorWorker(2)
        setupState = findViewById(R.id.setup_state)
        serverUrl = findViewById(R.id.server_url)
        clientToken = findViewById(R.id.client_token)
        testResult = findViewById(R.id.server_test_result)

        findViewById<Button>(R.id.setup_enable).setOnClickListener {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
        findViewById<Button>(R.id.setup_choose).setOnClickListener {
            getSystemService(InputMethodManager::class.java).showInputMethodPicker()
        }
        findViewById<android.widget.CheckBox>(R.id.key_vibration).apply {
            isChecked = prefs.keyVibration
            setOnCheckedChangeListener { _, checked -> prefs.keyVibration = checked }
        }
        findViewById<Button>(R.id.vibration_android_settings).setOnClickListener {
            startActivity(Intent(Settings.ACTION_SOUND_SETTINGS))
        }
        bindMode()
        bindDirection()
        serverUrl.setText(prefs.serverUrl)
        clientToken.setText(prefs.clientToken)
        findViewById<Button>(R.id.server_test).setOnClickListener { testServer() }
        scheduler = HandlerScheduler()
        findViewById<Button>(R.id.autosend_open_settings).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        findViewById<android.widget.CheckBox>(R.id.whatsapp_video).apply {
            isChecked = prefs.videoForMessengers
            setOnCheckedChangeListener { _, on -> prefs.videoForMessengers = on }
        }
        adImage = AdImageSettings(this, prefs, worker) { saveServerSettings() }
        // Built before voiceClone so that onVoiceListChanged never finds this lateinit unset.
        voicePicker = VoiceChoicePicker(this, prefs)
        voiceClone = VoiceCloneSettings(
            activity = this,
            prefs = prefs,
            worker = worker,
            scheduler = scheduler,
            saveServerSettings = { saveServerSettings() },
            onVoiceListChanged = { voicePicker.refresh() },
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful picks for the image request reach the helper; the picked Uri may still
        // be null and is passed on as it is.
        if (requestCode == AdImageSettings.REQUEST_IMAGE && resultCode == RESULT_OK) {
            adImage.onPicked(data?.data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // An interrupted permission request yields an empty array, which is ignored; otherwise
        // only the first grant result is used.
        if (requestCode == VoiceCloneSettings.REQUEST_MIC && grantResults.isNotEmpty()) {
            voiceClone.onPermissionResult(grantResults.first() == PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * These states can change while the user is away in the system settings screens opened by the
     * buttons, so they are read again on every resume.
     */
    override fun onResume() {
        super.onResume()
        showSetupState()
        showAutoSendState()
        showQuota()
    }

    private fun showQuota() {
        val used = DailyQuota.used(prefs.voiceQuota, LocalDate.now())
        findViewById<TextView>(R.id.quota_detail).text =
            getString(R.string.quota_detail, DailyQuota.LIMIT)
        findViewById<TextView>(R.id.quota_today).text =
            getString(R.string.quota_today, used, DailyQuota.LIMIT)
    }

    private fun showAutoSendState() {
        findViewById<TextView>(R.id.autosend_state).setText(
            if (AutoSendService.isRunning()) R.string.autosend_state_on
            else R.string.autosend_state_off)
    }

    /**
     * The input method picker is a dialog over this activity and does not pause it, so the setup
     * state is also refreshed when focus comes back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) showSetupState()
    }

    override fun onPause() {
        voiceClone.onPause()
        // An invalid URL is not stored here; it is only flagged, and the previously stored URL and
        // token stay in prefs.
        saveServerSettings()
        super.onPause()
    }

    override fun onDestroy() {
        worker.shutdown()
        scheduler.cancelAll()
        super.onDestroy()
    }

    private fun bindMode() {
        val group = findViewById<RadioGroup>(R.id.mode_group)
        // Any mode other than LIVE is shown as mode_after.
        group.check(if (prefs.mode == TranslationMode.LIVE) R.id.mode_live else R.id.mode_after)
        group.setOnCheckedChangeListener { _, checkedId ->
            prefs.mode = if (checkedId == R.id.mode_live) TranslationMode.LIVE else TranslationMode.AFTER
        }
    }

    private fun bindDirection() {
        val source = findViewById<RadioGroup>(R.id.source_group)
        val target = findViewById<RadioGroup>(R.id.target_group)
        val sourceIds = addLanguageButtons(source)
        val targetIds = addLanguageButtons(target)
        showPair(source, sourceIds, target, targetIds)
        source.setOnCheckedChangeListener { _, checkedId ->
            onSourcePicked(source, sourceIds, target, targetIds, checkedId)
        }
        target.setOnCheckedChangeListener { _, checkedId ->
            onTargetPicked(source, sourceIds, target, targetIds, checkedId)
        }
    }

    // Checking here fires the group listeners, which ignore a language that is
    // already part of the stored pair.
    private fun showPair(
        source: RadioGroup, sourceIds: Map<Language, Int>,
        target: RadioGroup, targetIds: Map<Language, Int>,
    ) {
        val pair = prefs.pair
        // The !! holds because addLanguageButtons adds a button for every Language entry, so each
        // stored language has an id.
        source.check(sourceIds[pair.source]!!)
        target.check(targetIds[pair.target]!!)
    }

    private fun applyPair(
        source: RadioGroup, sourceIds: Map<Language, Int>,
        target: RadioGroup, targetIds: Map<Language, Int>,
        newPair: LanguagePair,
    ) {
        val previousSource = prefs.pair.source
        prefs.pair = newPair
        // The source language sets the locale in attachBaseContext, so a new
        // source recreates the activity; a new target only updates the rows.
        if (newPair.source != previousSource) recreate() else showPair(source, sourceIds, target, targetIds)
    }

    private fun onSourcePicked(
        source: RadioGroup, sourceIds: Map<Language, Int>,
        target: RadioGroup, targetIds: Map<Language, Int>,
        checkedId: Int,
    ) {
        // An id that maps to no language, such as -1 when a group is cleared, is ignored.
        val picked = sourceIds.entries.firstOrNull { it.value == checkedId }?.key ?: return
        // This guard stops showPair's own check calls from writing the pair again and looping.
        if (picked == prefs.pair.source) return
        applyPair(source, sourceIds, target, targetIds, prefs.pair.withSource(picked))
    }

    private fun onTargetPicked(
        source: RadioGroup, sourceIds: Map<Language, Int>,
        target: RadioGroup, targetIds: Map<Language, Int>,
        checkedId: Int,
    ) {
        val picked = targetIds.entries.firstOrNull { it.value == checkedId }?.key ?: return
        if (picked == prefs.pair.target) return
        applyPair(source, sourceIds, target, targetIds, prefs.pair.withTarget(picked))
    }

    /**
     * Ids are generated anew on each call, so the map is the only link from a button back to its
     * language.
     */
    private fun addLanguageButtons(into: RadioGroup): Map<Language, Int> =
        Language.entries.associateWith { language ->
            RadioButton(this).apply {
                id = View.generateViewId()
                text = language.nativeName
                into.addView(this)
            }.id
        }

    // Returns false and flags the field when the URL is invalid.
    fun saveServerSettings(): Boolean {
        val url = serverUrl.text.toString().trim()
        if (!ServerUrl.isValid(url)) {
            serverUrl.error = getString(R.string.server_url_invalid)
            return false
        }
        prefs.serverUrl = url
        // The token is saved only alongside a valid URL, and a blank token is stored as an empty
        // string.
        prefs.clientToken = clientToken.text.toString().trim()
        return true
    }

    private fun showSetupState() {
        val manager = getSystemService(InputMethodManager::class.java)
        // Enabled means that at least one enabled input method comes from this package.
        val enabled = manager.enabledInputMethodList.any { it.packageName == packageName }
        val defaultId = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        setupState.setText(when {
            // The secure setting holds "package/class", so the prefix check marks this package as
            // the default; a null setting becomes empty and falls through to enabled or disabled.
            enabled && defaultId.orEmpty().startsWith("$packageName/") -> R.string.setup_state_ready
            enabled -> R.string.setup_state_enabled
            else -> R.string.setup_state_disabled
        })
    }

    private fun testServer() {
        // Saving first makes the test use what the fields show now; an invalid URL stops the test
        // before any request is made.
        if (!saveServerSettings()) return
        testResult.setText(R.string.server_testing)
        val translator = HttpTranslator(
            prefs.serverUrl,
            clientToken = prefs.clientToken.takeIf(String::isNotBlank),
        )
        // A throwaway pair just to exercise the connection, not the user's
        // current configuration.
        val pair = prefs.pair.target.let { target ->
            if (target == Language.FRENCH) LanguagePair(Language.ENGLISH, Language.FRENCH)
            else LanguagePair(Language.FRENCH, target)
        }
        // A stored target of ENGLISH gives FRENCH to ENGLISH with "Bonjour"; a target of FRENCH
        // gives ENGLISH to FRENCH with "Hello".
        val sample = if (pair.source == Language.FRENCH) "Bonjour" else "Hello"
        // The translation runs as a worker task, and its outcome is handed to showTestOutcome.
        worker.submit(
            task = { translator.translate(sample, pair) },
            onResult = ::showTestOutcome,
        )
    }

    private fun showTestOutcome(outcome: TranslationOutcome) {
        // The when is exhaustive over the outcome and reason types, so a new FailureReason will
        // not compile until it gets a message here.
        testResult.text = when (outcome) {
            is TranslationOutcome.Success -> getString(R.string.server_test_ok, outcome.text)
            is TranslationOutcome.Failure -> getString(when (outcome.reason) {
                FailureReason.UNREACHABLE -> R.string.server_test_unreachable
                // A rejected token shows the general token-invalid message instead of a
                // server-test string.
                FailureReason.UNAUTHORIZED -> R.string.error_token_invalid
                FailureReason.SERVER_ERROR -> R.string.server_test_error
                FailureReason.INVALID_RESPONSE -> R.string.server_test_invalid
            })
        }
    }
}
