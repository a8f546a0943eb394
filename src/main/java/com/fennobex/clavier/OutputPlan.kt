package com.fennobex.clavier

import com.fennobex.clavier.translation.AudioFormat

/**
 * What to produce next to the text for the app hosting the keyboard.
 */
data class OutputPlan(val audioFormat: AudioFormat, val wantsVideo: Boolean) {

    companion object {
        /** Default for the video-for-messengers setting. */
        const val VIDEO_FOR_MESSENGERS_DEFAULT = true

        /**
         * Audio is always OGG. Video needs the setting on and a host that is a ShareApp, so a null
         * host never gets video.
         */
        fun choose(hostPackage: String?, videoForMessengers: Boolean): OutputPlan =
            OutputPlan(
                audioFormat = AudioFormat.OGG,
                wantsVideo = videoForMessengers && ShareApp.fromPackage(hostPackage) != null,
            )
    }
}
