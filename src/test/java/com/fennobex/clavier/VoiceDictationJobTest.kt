/*
 * Tests the keyboard's voice features end to end through TranslatorKeyboardService. Holding the
 * mic records a take, sends it to the server and shares the returned audio with the focused app;
 * permission, the daily quota and server failure are all handled along the way. The voice button
 * cycles through the voices, and a broadcast delivers a test file only in a debuggable build.
 * DeviceMic makes stop leave the known TAKE at the recorder's output path, so the shared bytes can
 * be compared with it. Each test calls keyboard first, because the After method destroys svc.
 */
package com.fennobex.clavier

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.time.LocalDate

/** Jobs 6, 7 and 9: dictation, the voice button and debug delivery, through the keyboard service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VoiceDictationJobTest.DeviceMic::class])
class VoiceDictationJobTest {
    /**
     * The device's microphone: Robolectric's MediaRecorder starts and stops but writes nothing, so
     * on stop the take is put where VoiceRecorder had it written (cacheDir/dictation/ma-voix-<ts>.m4a).
     */
    @Implements(MediaRecorder::class)
    class DeviceMic : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            super.stop()
            File(outputPath).writeBytes(TAKE)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = KeyboardPrefs(app)
    private val closedUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/translate"
    private lateinit var svc: TranslatorKeyboardService
    private lateinit var root: View

    /**
     * The URL is saved before the service is created; the field belongs to "com.example.chat", the
     * package shares are then addressed to.
     */
    private fun keyboard(url: String = closedUrl) {
        prefs.serverUrl = url
        svc = Robolectric.buildService(TranslatorKeyboardService::class.java).create().get()
        root = svc.onCreateInputView()
        val field = EditorInfo().apply {
            inputType = InputType.TYPE_CLASS_TEXT
            packageName = "com.example.chat"
        }
        // Focused as the system does it; the host's field accepts no inserted content.
        svc.onCreateInputMethodInterface().startInput(BaseInputConnection(View(svc), false), field)
        svc.onStartInputView(field, false)
    }

    private fun touchMic(action: Int) =
        root.findViewById<View>(R.id.record_voice).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    private fun holdMic() {
        touchMic(MotionEvent.ACTION_DOWN)
        // The take's length is read on the wall clock (at least 500 ms), the hold on SystemClock.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touchMic(MotionEvent.ACTION_UP)
    }

    private fun status() = root.findViewById<TextView>(R.id.status).text.toString()

    /**
     * Checks for an ACTION_SEND aimed at the host package, carrying a stream Uri from the
     * keyboard's provider, then reads the bytes through the content resolver, so that provider
     * must serve the file.
     */
    private fun sharedBytes(sent: Intent): ByteArray {
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.example.chat", sent.`package`)
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.fennobex.clavier.voice", uri.authority)
        return app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @After
    fun stop() = svc.onDestroy()

    @Test
    fun `a held mic shares the returned audio with the host app and counts it`() = StubServer().use { server ->
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        keyboard(server.translateUrl)
        holdMic()
        var sent: Intent? = null
        // Polls the started-activity queue and keeps the first intent found.
        runMainUntil { shadowOf(app).nextStartedActivity?.also { sent = it } != null }
        // The stand-in server returns the take itself as the translated audio.
        assertArrayEquals(TAKE, sharedBytes(sent!!))
        // One successful share counts one use for today.
        assertEquals(QuotaState(LocalDate.now().toString(), 1), prefs.voiceQuota)
    }

    @Test
    fun `the mic asks for the permission, stops at the quota and offers a retry when the server is down`() {
        keyboard()
        touchMic(MotionEvent.ACTION_DOWN)
        // Without the permission, pressing the mic starts MicPermissionActivity instead of
        // recording.
        assertEquals(MicPermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        touchMic(MotionEvent.ACTION_UP)

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        prefs.voiceQuota = QuotaState(LocalDate.now().toString(), 10)
        touchMic(MotionEvent.ACTION_DOWN)
        // At a count of 10 for today, the press stops at once with a status that names the limit.
        assertEquals(app.getString(R.string.status_quota_reached, 10), status())
        touchMic(MotionEvent.ACTION_UP)

        prefs.voiceQuota = QuotaState(LocalDate.now().toString(), 9)
        holdMic()
        val retry = root.findViewById<View>(R.id.vocal_row)
        runMainUntil { retry.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.voice_error_unreachable), status())
        // At 9 a take is allowed, but the send fails, the retry row appears and the count stays 9,
        // so a failed send is not counted.
        assertEquals(9, prefs.voiceQuota.count)
    }

    @Test
    fun `the voice button cycles the voices, the own voice only once enrolled`() {
        keyboard()
        val button = root.findViewById<TextView>(R.id.voice_choice)
        // Clicks seven times and records the label after each click.
        fun cycle() = List(7) { button.performClick(); button.text.toString() }
        assertEquals("FEM 1", button.text.toString())
        // Without enrolment the six voices wrap back to FEM 1; once enrolledSeconds is set, ENR
        // follows MASC 3.
        assertEquals(listOf("FEM 2", "FEM 3", "MASC 1", "MASC 2", "MASC 3", "FEM 1", "FEM 2"), cycle())
        prefs.enrolledSeconds = 12.0
        assertEquals(listOf("FEM 3", "MASC 1", "MASC 2", "MASC 3", "ENR", "FEM 1", "FEM 2"), cycle())
    }

    @Test
    fun `only a debuggable build delivers test mp3 on DEBUG_DELIVER`() {
        File(app.getExternalFilesDir(null), "test.mp3").writeBytes(TAKE)
        val deliver = Intent("com.fennobex.clavier.DEBUG_DELIVER")
        keyboard()
        app.sendBroadcast(deliver)
        shadowOf(Looper.getMainLooper()).idle()
        // In a build that is not debuggable the broadcast starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        // The first service is destroyed before a second one is built with the flag set.
        svc.onDestroy()

        // The test app's manifest isn't debuggable: the flag is set as a debug build has it.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        keyboard()
        app.sendBroadcast(deliver)
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(TAKE, sharedBytes(shadowOf(app).nextStartedActivity))
    }

    private companion object {
        /**
         * 4000 bytes in a counting pattern, so any byte lost or reordered fails assertArrayEquals.
         */
        val TAKE = ByteArray(4000) { it.toByte() }
    }
}
