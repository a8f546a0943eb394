/*
 * Exercises SettingsActivity under Robolectric one section at a time: set-up state, vibration,
 * mode, languages, server fields and test, auto-send, ad image, voice cloning, voice choice and
 * quota. Each test opens a fresh screen, acts on views by id and reads the outcome from
 * KeyboardPrefs, the started-activity queue or a status TextView. Work that finishes off the main
 * thread is awaited with settle, which pumps the main looper until a status stops showing its busy
 * string. Tests that need the network start StubServer on a free loopback port, and closedUrl
 * gives a port with no listener.
 */
package com.fennobex.clavier

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.fennobex.clavier.translation.Language
import com.fennobex.clavier.translation.LanguagePair
import com.fennobex.clavier.translation.TranslationMode
import com.fennobex.clavier.translation.VoiceChoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A second KeyboardPrefs on the same application, through which tests preset values and read
     * back what the screen saved.
     */
    private val prefs = KeyboardPrefs(app)

    private fun openSettings() = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Pops the next started intent and keeps only its action, or gives null when nothing was
     * started.
     */
    private fun Activity.started(): String? = shadowOf(this).nextStartedActivity?.action

    /** Runs the main looper while [id] shows the [busy] string, then returns what it shows. */
    private fun Activity.settle(id: Int, busy: Int): String {
        // Returns at once if the status already differs from busy; otherwise runMainUntil fails
        // after its default 10 s.
        runMainUntil { text(id) != getString(busy) }
        return text(id)
    }

    /**
     * Binds port 0 to obtain a free port, then closes the socket before the URL is used, so
     * requests to it are refused and read as unreachable.
     */
    private fun closedUrl() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/translate"

    @Test
    fun `the keyboard's settings button opens SettingsActivity`() {
        val service = Robolectric.buildService(TranslatorKeyboardService::class.java).create().get()
        service.onCreateInputView().findViewById<View>(R.id.open_settings).performClick()
        // Compares the component's class name, so starting any other activity fails the test.
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun `set-up state follows the system, Enable opens its input settings`() {
        val a = openSettings().get()
        assertEquals(a.getString(R.string.setup_state_disabled), a.text(R.id.setup_state))
        // Lists the keyboard as enabled; before this the state reads disabled.
        shadowOf(a.getSystemService(InputMethodManager::class.java))
            .setEnabledInputMethodInfoList(listOf(InputMethodInfo(a.packageName, "K", "K", null)))
        // A package whose name only starts with ours is not the default.
        val defaults = listOf("${a.packageName}x/K" to R.string.setup_state_enabled, "${a.packageName}/K" to R.string.setup_state_ready)
        // onWindowFocusChanged(true) is called by hand after each change so the screen refreshes
        // its state: "<package>x/K" leaves it merely enabled, while "<package>/K" makes it ready.
        for ((default, state) in defaults) {
            Settings.Secure.putString(a.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, default)
            a.onWindowFocusChanged(true)
            assertEquals(a.getString(state), a.text(R.id.setup_state))
        }
        a.click(R.id.setup_enable)
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, a.started())
    }

    @Test
    fun `key vibration is saved, its button opens the sound settings`() {
        val a = openSettings().get()
        // One click must leave the pref false, which requires it to start on.
        a.click(R.id.key_vibration)
        assertFalse(prefs.keyVibration)
        a.click(R.id.vibration_android_settings)
        assertEquals(Settings.ACTION_SOUND_SETTINGS, a.started())
    }

    @Test
    fun `mode buttons save the mode`() {
        val a = openSettings().get()
        a.click(R.id.mode_after)
        assertEquals(TranslationMode.AFTER, prefs.mode)
        a.click(R.id.mode_live)
        assertEquals(TranslationMode.LIVE, prefs.mode)
    }

    @Test
    fun `a target is saved in place, a new source recreates the screen in that language`() {
        val c = openSettings()
        val a = c.get()
        // Picks the radio at the language's ordinal, so each group's buttons must follow Language
        // order; c.get() is read anew because a new source replaces the activity.
        fun pick(group: Int, language: Language) =
            c.get().findViewById<RadioGroup>(group).getChildAt(language.ordinal).performClick()
        pick(R.id.target_group, Language.GERMAN)
        assertEquals(LanguagePair(Language.FRENCH, Language.GERMAN), prefs.pair)
        // The target change kept the same activity instance.
        assertSame(a, c.get())
        pick(R.id.source_group, Language.ENGLISH)
        // The recreation is posted to the looper, so the looper is idled before the new instance
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LanguagePair(Language.ENGLISH, Language.GERMAN), prefs.pair)
        val b = c.get()
        assertNotSame(a, b)
        assertEquals("en", b.resources.configuration.locales[0].language)
        // The old instance keeps its French title while the new one is in English, so the locale
        // follows the source language.
        assertEquals("Réglages du clavier" to "Keyboard settings", a.title.toString() to b.title.toString())
        val source = b.findViewById<RadioGroup>(R.id.source_group).getChildAt(Language.ENGLISH.ordinal)
        assertTrue((source as RadioButton).isChecked)
    }

    @Test
    fun `server fields are saved when the screen is left, an invalid URL is flagged and not saved`() {
        val c = openSettings()
        val a = c.get()
        val url = a.findViewById<EditText>(R.id.server_url)
        val token = a.findViewById<EditText>(R.id.client_token)
        url.setText(" http://127.0.0.1:9/translate ")
        token.setText(" tok ")
        // Leaving the screen is what saves; the surrounding spaces are trimmed, so " tok " is
        // stored as "tok".
        c.pause().resume()
        assertEquals("http://127.0.0.1:9/translate" to "tok", prefs.serverUrl to prefs.clientToken)
        url.setText("127.0.0.1:9")
        token.setText("other")
        // A URL with no scheme is flagged on pause and neither field is saved, so the valid token
        // "other" is dropped as well.
        c.pause()
        assertEquals(a.getString(R.string.server_url_invalid), url.error)
        assertEquals("http://127.0.0.1:9/translate" to "tok", prefs.serverUrl to prefs.clientToken)
    }

    @Test
    fun `Test shows the server's answer, a refused token, an unreachable server`() = StubServer("t").use { server ->
        prefs.serverUrl = server.translateUrl
        prefs.clientToken = "t"
        val a = openSettings().get()
        fun test(): String {
            a.click(R.id.server_test)
            return a.settle(R.id.server_test_result, R.string.server_testing)
        }
        // The test button uses the fields as they stand on screen, not the saved prefs: token "u"
        // is refused by a server started with "t", and the closed URL is unreachable.
        assertEquals(a.getString(R.string.server_test_ok, "[pt] Bonjour"), test())
        a.findViewById<EditText>(R.id.client_token).setText("u")
        assertEquals(a.getString(R.string.error_token_invalid), test())
        a.findViewById<EditText>(R.id.server_url).setText(closedUrl())
        assertEquals(a.getString(R.string.server_test_unreachable), test())
    }

    @Test
    fun `auto-send state is shown, its button opens the accessibility settings`() {
        val a = openSettings().get()
        // In a fresh test environment the state reads off.
        assertEquals(a.getString(R.string.autosend_state_off), a.text(R.id.autosend_state))
        a.click(R.id.autosend_open_settings)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, a.started())
    }

    @Test
    fun `video for messengers is saved`() {
        openSettings().get().click(R.id.whatsapp_video)
        // Like key vibration, this pref starts on, so one click saves false.
        assertFalse(prefs.videoForMessengers)
    }

    @Test
    fun `ad image — preset, picked image, unreadable file, unreachable server, reset`() = StubServer().use { server ->
        prefs.serverUrl = server.translateUrl
        val a = openSettings().get()
        fun result(id: Int): String {
            a.click(id)
            return a.settle(R.id.ad_result, R.string.ad_sending)
        }
        fun state() = a.text(R.id.ad_state)
        assertEquals(a.getString(R.string.ad_done), result(R.id.ad_preset_qfort))
        assertEquals(a.getString(R.string.ad_state_preset, a.getString(R.string.ad_preset_label_qfort)), state())

        fun pick(file: File): String {
            a.click(R.id.ad_choose)
            val request = shadowOf(a).nextStartedActivityForResult
            // The picker is started for a result; receiveResult hands back the file's Uri as if
            // the user had chosen it.
            assertEquals(8 to Intent.ACTION_GET_CONTENT, request.requestCode to request.intent.action)
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            return a.settle(R.id.ad_result, R.string.ad_sending)
        }
        val image = File(a.cacheDir, "ad.png")
        // Copies the preset's own PNG into the cache, so the picked file is a real image.
        image.writeBytes(a.resources.openRawResource(R.drawable.ad_qfort).use { it.readBytes() })
        assertEquals(a.getString(R.string.ad_done), pick(image))
        assertEquals(a.getString(R.string.ad_state_custom), state())
        // none.png is never written, so reading it fails.
        assertEquals(a.getString(R.string.ad_error_unreadable), pick(File(a.cacheDir, "none.png")))

        a.findViewById<EditText>(R.id.server_url).setText(closedUrl())
        // A failed send leaves the earlier custom state in place.
        assertEquals(a.getString(R.string.ad_error_unreachable), result(R.id.ad_preset_fennobex))
        assertEquals(a.getString(R.string.ad_state_custom), state())
        a.findViewById<EditText>(R.id.server_url).setText(server.translateUrl)
        // Once the server answers again, reset returns the state to the default.
        assertEquals(a.getString(R.string.ad_done), result(R.id.ad_reset))
        assertEquals(a.getString(R.string.ad_state_default), state())
    }

    /** MediaRecorder can't record under Robolectric: the microphone's part is to leave a take where VoiceRecorder told it to. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            // The shadow's own stop runs first; the bytes are then written to the path
            // VoiceRecorder gave the recorder.
            super.stop()
            File(outputPath).writeBytes(ByteArray(40_000)) // 5 s for the stand-in server
        }
    }

    // VoiceRecorder is instrumented so its clock is the looper's: 3 s of take pass in idleFor.
    @Config(shadows = [Microphone::class], instrumentedPackages = ["com.fennobex.clavier.VoiceRecorder"])
    @Test
    fun `own voice — language, consent, microphone, passage, record, enrol with retry, forget asked twice`() = StubServer().use { server ->
        prefs.serverUrl = closedUrl()
        val a = openSettings().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Clicks the positive button of the newest dialog, then idles the looper so whatever it
        // posts runs.
        fun confirm() {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            looper.idle()
        }
        a.click(R.id.clone_language)
        // Items are clicked by ordinal, so the dialog must list languages in Language order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Language.ENGLISH.ordinal)
        assertEquals(VoiceReadingText.passageFor(Language.ENGLISH), a.text(R.id.clone_passage))
        a.click(R.id.clone_record)
        // This first confirmation is the consent; only after it does the screen request the
        // microphone with REQUEST_MIC.
        confirm()
        assertTrue(prefs.voiceCloneConsent)
        assertEquals(VoiceCloneSettings.REQUEST_MIC, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant is set first and the result delivered by hand, because Robolectric shows no
        // system dialog; a further confirmation then starts recording.
        a.onRequestPermissionsResult(VoiceCloneSettings.REQUEST_MIC, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        confirm()
        // While recording, the record button reads stop.
        assertEquals(a.getString(R.string.clone_stop), a.text(R.id.clone_record))
        looper.idleFor(Duration.ofSeconds(3))
        a.click(R.id.clone_record)
        // The first send goes to the closed port and reports unreachable.
        assertEquals(a.getString(R.string.clone_unreachable), a.settle(R.id.clone_result, R.string.clone_sending))
        a.findViewById<EditText>(R.id.server_url).setText(server.translateUrl)
        // Retry sends the same take again without recording anew; the server reports 5 s, saved as
        // enrolledSeconds 5.0.
        a.click(R.id.clone_retry)
        assertEquals(a.getString(R.string.clone_saved, "5"), a.settle(R.id.clone_result, R.string.clone_sending))
        assertEquals(5.0, prefs.enrolledSeconds)
        assertNotNull(prefs.deviceSecret)
        // The clone languages start as all of them; tapping German's row removes it.
        a.findViewById<LinearLayout>(R.id.clone_languages).getChildAt(Language.GERMAN.ordinal).performClick()
        assertEquals(Language.entries.toSet() - Language.GERMAN, prefs.cloneLanguages)
        val group = a.findViewById<RadioGroup>(R.id.voice_choice_group)
        // Once enrolled, the own voice is offered among the voice choices.
        assertTrue((0 until group.childCount).any { group.getChildAt(it).tag == VoiceChoice.OWN })

        a.click(R.id.clone_forget)
        // Forgetting asks twice, and both prompts must be confirmed before anything is sent.
        confirm()
        confirm()
        assertEquals(a.getString(R.string.clone_forgotten), a.settle(R.id.clone_result, R.string.clone_forgetting))
        // After forgetting, enrolment and device secret are both cleared and the languages are
        // back to all.
        assertEquals(null to null, prefs.enrolledSeconds to prefs.deviceSecret)
        assertEquals(Language.entries.toSet(), prefs.cloneLanguages)
    }

    @Test
    fun `voice choice is saved, the own voice is offered only once enrolled`() {
        val group = openSettings().get().findViewById<RadioGroup>(R.id.voice_choice_group)
        // Choices are identified by their view tags, not by their position or label.
        val choices = (0 until group.childCount).map { group.getChildAt(it).tag }
        assertFalse(VoiceChoice.OWN in choices)
        group.getChildAt(choices.indexOf(VoiceChoice.MALE_2)).performClick()
        // MALE_2 is stored as "m2".
        assertEquals("m2", prefs.voiceChoice)
    }

    @Test
    fun `today's quota is shown`() {
        // The day must be today's for the count to show; it is displayed against 10.
        prefs.voiceQuota = QuotaState(LocalDate.now().toString(), 3)
        val a = openSettings().get()
        assertEquals(a.getString(R.string.quota_today, 3, 10), a.text(R.id.quota_today))
    }
}
