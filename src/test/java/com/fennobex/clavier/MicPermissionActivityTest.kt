/*
 * Drives MicPermissionActivity under Robolectric through each answer the system's permission
 * dialog can give, and checks what the screen says and does afterwards. The answer helper sets
 * whether Android would show a rationale, launches the screen, checks that it asked for
 * RECORD_AUDIO alone, feeds back the result and expects the screen to finish with a given toast.
 * settingsOpened drains the started-activity queue, so each check sees only the intents started
 * since the previous one.
 */
package com.fennobex.clavier

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MicPermissionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the screen and answers its request as the system dialog would; [said] is the toast expected. */
    private fun answer(result: Int, rationale: Boolean, said: Int) {
        // Set before the activity is built, so the flag is already in place whenever the result
        // handler consults it.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, rationale)
        val activity = Robolectric.buildActivity(MicPermissionActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), request.requestedPermissions.toList())
        // The request code the activity used is echoed back, so the result matches its own
        // request.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(RECORD_AUDIO), intArrayOf(result))
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(said), ShadowToast.getTextOfLatestToast())
    }

    /** The app-settings screens opened since the last call (the permission dialog is started too). */
    private fun settingsOpened() = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }.toList()

    @Test
    fun `asks for the microphone and says granted, denied or blocked`() {
        answer(PERMISSION_GRANTED, rationale = false, said = R.string.mic_permission_granted)
        answer(PERMISSION_DENIED, rationale = true, said = R.string.mic_permission_denied)
        // After a grant and an ordinary denial, the app-settings screen must not have opened; this
        // call also empties the queue before the blocked case.
        assertEquals(emptyList<Any>(), settingsOpened())

        // Denied with no rationale left: the dialog won't come again, so the app's settings open.
        answer(PERMISSION_DENIED, rationale = false, said = R.string.mic_permission_blocked)
        assertEquals(listOf("package:${app.packageName}"), settingsOpened().map { it.dataString })

        // With the permission already held, the screen finishes at once and never asks.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val granted = Robolectric.buildActivity(MicPermissionActivity::class.java).setup().get()
        assertTrue(granted.isFinishing)
        assertNull(shadowOf(granted).lastRequestedPermission)
    }
}
