/*
 * Builds voice-worker URLs: baseOf reduces a user's translate URL to scheme, authority and an
 * optional path prefix, and the other builders append fixed /api/voice paths and query parameters
 * to that base. Callers need a non-null result from baseOf before using the others, which insert
 * their arguments unchanged.
 */
package com.fennobex.clavier.translation

import java.net.URI

/**
 * URL builders for the voice worker endpoints, all derived from the
 * user-entered translate URL (same host, sibling paths).
 */
object VoiceEndpoints {
    /**
     * `https://host[/path]/translate` → `https://host[/path]`. Only http(s) URLs with an
     * authority are accepted; a path that does not end in `/translate` is dropped, leaving
     * just scheme and authority.
     */
    fun baseOf(translateUrl: String): String? {
        // Malformed input makes URI throw; runCatching turns that into a null result instead of an
        // exception.
        val uri = runCatching { URI(translateUrl.trim()) }.getOrElse { return null }
        val scheme = uri.scheme
        // Relative URLs and opaque ones such as mailto: have no authority, so they are rejected
        // here too.
        if ((scheme != "http" && scheme != "https") || uri.rawAuthority.isNullOrEmpty()) return null
        val trimmedPath = uri.rawPath.orEmpty().trimEnd('/')
        val path = if (trimmedPath.endsWith("/translate")) trimmedPath.removeSuffix("/translate") else ""
        return "$scheme://${uri.rawAuthority}$path"
    }

    fun enroll(base: String, deviceId: String) = "$base/api/voice/enroll?device_id=$deviceId"

    fun adImage(base: String, deviceId: String) = "$base/api/voice/ad-image?device_id=$deviceId"

    /** Fetches the enrolled original as MP4 when [wantsVideo] is set, otherwise as OGG audio. */
    fun original(base: String, deviceId: String, wantsVideo: Boolean = false): String {
        val format = if (wantsVideo) "mp4" else "ogg"
        return "$base/api/voice/original?device_id=$deviceId&format=$format"
    }

    fun translate(
        base: String,
        deviceId: String,
        pair: LanguagePair,
        voice: VoiceChoice? = null,
        audioFormat: AudioFormat? = null,
        wantsVideo: Boolean = false,
    ): String {
        // MP3 is the default, so it is left out of the query.
        val format = when {
            // Video takes precedence over any requested audio format.
            wantsVideo -> "mp4"
            audioFormat == null || audioFormat == AudioFormat.MP3 -> null
            else -> audioFormat.wire
        }
        val voiceQuery = voice?.let { "&voice=${it.wire}" }.orEmpty()
        val formatQuery = format?.let { "&format=$it" }.orEmpty()
        return "$base/api/voice/translate?device_id=$deviceId" +
            "&source=${pair.source.code}&target=${pair.target.code}$voiceQuery$formatQuery"
    }
}
