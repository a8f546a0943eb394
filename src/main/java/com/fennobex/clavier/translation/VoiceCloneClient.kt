/*
 * Sends recordings and images to the voice provider over HTTP and turns each reply into a
 * VoiceOutcome. Every public method builds its URL with VoiceEndpoints and passes the method, body
 * and a parse lambda to call. The lambda reads fields from the response text and returns null when
 * a required field is missing. call adds headers and timeouts, sends the body and maps the status.
 * A null parse result, an IO error or a runtime error becomes a Failure rather than a thrown
 * exception.
 */
package com.fennobex.clavier.translation

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * Blocking HTTP client for the voice provider. Must be called off the main thread.
 *
 * Sends the client token and, after enrollment, the device secret as request headers.
 */
class VoiceCloneClient(
    private val baseUrl: String,
    private val clientToken: String? = null,
    private val deviceSecret: String? = null,
    private val connectTimeoutMs: Int = 4_000,
    // Translating means transcribing, translating and synthesising, so responses can be slow.
    private val readTimeoutMs: Int = 90_000,
) {
    /**
     * Only sample_seconds is required; device_secret may be absent, so Enrollment can hold a null
     * secret.
     */
    fun enroll(audio: ByteArray, deviceId: String): VoiceOutcome<Enrollment> =
        call("POST", VoiceEndpoints.enroll(baseUrl, deviceId), audio) { json ->
            val seconds = JsonCodec.readNumberField(json, "sample_seconds") ?: return@call null
            Enrollment(
                seconds,
                JsonCodec.readStringField(json, "device_secret"),
            )
        }

    /**
     * Uses the same URL as enroll with DELETE; a missing deleted field gives INVALID_RESPONSE.
     */
    fun forget(deviceId: String): VoiceOutcome<Boolean> =
        call("DELETE", VoiceEndpoints.enroll(baseUrl, deviceId), null) { json ->
            JsonCodec.readBooleanField(json, "deleted")
        }

    fun setAdImage(image: ByteArray, deviceId: String): VoiceOutcome<Boolean> {
        // An image whose type cannot be detected is rejected before anything is sent.
        val mime =
            ImageTypes.detect(image) ?: return VoiceOutcome.Failure(VoiceFailure.INVALID_REQUEST)
        // The detected image type replaces the default audio content type for this upload.
        return call("PUT", VoiceEndpoints.adImage(baseUrl, deviceId), image, mime) {
            JsonCodec.readBooleanField(it, "ok")
        }
    }

    /**
     * Sends no body, so call sets no Content-Type or length.
     */
    fun resetAdImage(deviceId: String): VoiceOutcome<Boolean> =
        call("DELETE", VoiceEndpoints.adImage(baseUrl, deviceId), null) {
            JsonCodec.readBooleanField(it, "ok")
        }

    /**
     * Only the translation field is required; a missing text field becomes an empty string.
     */
    fun translate(
        audio: ByteArray,
        deviceId: String,
        pair: LanguagePair,
        voice: VoiceChoice? = null,
        audioFormat: AudioFormat? = null,
        wantsVideo: Boolean = false,
    ): VoiceOutcome<VoiceTranslation> =
        call(
            "POST",
            VoiceEndpoints.translate(baseUrl, deviceId, pair, voice, audioFormat, wantsVideo),
            audio,
        ) { json ->
            val translation = JsonCodec.readStringField(json, "translation") ?: return@call null
            // Audio, voice and video are read from the same response; only translation has been
            // checked to exist.
            VoiceTranslation(
                JsonCodec.readStringField(json, "text") ?: "",
                translation,
                JsonCodec.readAudio(json),
                VoiceKind.fromWire(JsonCodec.readStringField(json, "voice")),
                JsonCodec.readVideo(json),
            )
        }

    /**
     * The reply carries no text, so both text fields are empty and the kind is fixed to CLONE.
     */
    fun original(
        audio: ByteArray,
        deviceId: String,
        wantsVideo: Boolean = false,
    ): VoiceOutcome<VoiceTranslation> =
        call(
            "POST",
            VoiceEndpoints.original(baseUrl, deviceId, wantsVideo),
            audio,
        ) { json ->
            // Without audio the response is treated as invalid.
            VoiceTranslation(
                "",
                "",
                JsonCodec.readAudio(json) ?: return@call null,
                VoiceKind.CLONE,
                JsonCodec.readVideo(json),
            )
        }

    /**
     * A null from parse means a 2xx body of the wrong shape and maps to INVALID_RESPONSE.
     */
    private fun <T> call(
        method: String,
        url: String,
        body: ByteArray?,
        contentType: String = AUDIO_TYPE,
        parse: (String) -> T?,
    ): VoiceOutcome<T> {
        val connection =
            try {
                // A malformed URL, or a scheme that does not give an HttpURLConnection, fails the
                // cast or parse and is reported as UNREACHABLE.
                URI(url).toURL().openConnection() as HttpURLConnection
            } catch (_: Exception) {
                return VoiceOutcome.Failure(VoiceFailure.UNREACHABLE)
            }
        return try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("Accept", "application/json")
            // Blank or null credentials are left out rather than sent as empty headers.
            if (!clientToken.isNullOrBlank()) {
                connection.setRequestProperty("X-Client-Token", clientToken)
            }
            if (!deviceSecret.isNullOrBlank()) {
                connection.setRequestProperty("X-Device-Secret", deviceSecret)
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                // The exact length is set before writing, so the upload goes out with a fixed size
                // and no chunking.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }

            val status = connection.responseCode
            // For a 404, say, the outcome is fromStatus(404); the error stream may be null, hence
            // the safe call.
            if (status !in 200..299) {
                connection.errorStream?.close()
                return VoiceOutcome.Failure(VoiceFailure.fromStatus(status))
            }
            // The whole body is read into memory and decoded as UTF-8 before parsing.
            val raw = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // A 2xx with the wrong shape is the server misbehaving, not the network failing.
            val parsed = parse(raw) ?: return VoiceOutcome.Failure(VoiceFailure.INVALID_RESPONSE)
            VoiceOutcome.Success(parsed)
        } catch (_: IOException) {
            VoiceOutcome.Failure(VoiceFailure.UNREACHABLE)
        } catch (_: RuntimeException) {
            // Runtime failures while setting up or reading the request are reported, not thrown.
            VoiceOutcome.Failure(VoiceFailure.UNREACHABLE)
        } finally {
            // Runs on every path after the connection opens, including the early returns inside
            // try.
            connection.disconnect()
        }
    }

    private companion object {
        // Default content type of uploaded recordings.
        const val AUDIO_TYPE = "audio/mp4"
    }
}
