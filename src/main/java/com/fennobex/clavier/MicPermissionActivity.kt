/*
 * Asks for the microphone permission for the keyboard, then closes itself. onCreate finishes at
 * once if the permission is already held, and otherwise raises the system dialog.
 * onRequestPermissionsResult shows a toast for the outcome and opens the app's settings screen
 * when the request is blocked. Every path ends with finish.
 */
package com.fennobex.clavier

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

/**
 * The system permission dialog can only be raised from an Activity, so the IME
 * asks for the microphone through this one.
 */
class MicPermissionActivity : Activity() {

    /**
     * The base context is wrapped before anything else uses it, with the source side of the saved
     * pair. Resources looked up later, including the toast texts, then come from the wrapped
     * context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LocalizedContext.wrap(newBase, KeyboardPrefs(newBase).pair.source),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            finish()
            return
        }
        // A recreated activity already has its request pending, so asking again would raise a
        // second dialog.
        if (savedInstanceState == null) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Only the result for the request code sent in onCreate is handled.
        if (requestCode != REQUEST_MIC) return
        // An empty array means the request was interrupted: just close.
        if (grantResults.isEmpty()) {
            finish()
            return
        }
        when {
            grantResults.first() == PackageManager.PERMISSION_GRANTED ->
                toast(R.string.mic_permission_granted)
            // A denial with no rationale to show means the dialog will not appear again, so the
            // app's settings screen is the only way left to grant it.
            !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) -> {
                toast(R.string.mic_permission_blocked)
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            else -> toast(R.string.mic_permission_denied)
        }
        // Reached for granted, denied and blocked results alike.
        finish()
    }

    private fun toast(messageRes: Int) {
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show()
    }

    private companion object {
        /**
         * Matched only in onRequestPermissionsResult.
         */
        const val REQUEST_MIC = 1
    }
}
