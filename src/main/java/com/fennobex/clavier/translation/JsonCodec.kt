package com.fennobex.clavier.translation

import org.json.JSONException
import org.json.JSONObject
import java.util.Base64

/**
 * Reads the servers' JSON answers with Android's org.json, and names the fields they share.
 *
 * Every read returns null when the JSON is malformed or the field is missing or of another type:
 * callers turn that null into INVALID_RESPONSE, so no answer can make them throw.
 */
object JsonCodec {
    // The text translation request and answer; the stand-in server in stubs/ uses the same names.
    const val TEXT = "text"
    const val SOURCE = "source"
    const val TARGET = "target"
    const val TRANSLATION = "translation"

    // The voice answers' media, base64-encoded.
    const val AUDIO = "audio"
    const val AUDIO_FORMAT = "audio_format"
    const val VIDEO = "video"

    fun readStringField(json: String, name: String): String? = field(json, name) as? String

    // Any JSON number, integer or not, reads as a Double: "12" and "12.5" are both seconds.
    fun readNumberField(json: String, name: String): Double? = (field(json, name) as? Number)?.toDouble()

    fun readBooleanField(json: String, name: String): Boolean? = field(json, name) as? Boolean

    /** The base64 "audio" in its "audio_format": missing means MP3, an unknown format gives null. */
    fun readAudio(json: String): SpeechAudio? {
        val bytes = readBase64(json, AUDIO) ?: return null
        val format = when (val wire = field(json, AUDIO_FORMAT)) {
            null -> AudioFormat.MP3
            // Bytes in a format we would mislabel are worse than no audio.
            else -> AudioFormat.entries.firstOrNull { it.wire == wire } ?: return null
        }
        return SpeechAudio(bytes, format)
    }

    /** The base64 "video", sent only when a video was asked for. */
    fun readVideo(json: String): SpeechVideo? = readBase64(json, VIDEO)?.let(::SpeechVideo)

    private fun readBase64(json: String, name: String): ByteArray? {
        val encoded = readStringField(json, name) ?: return null
        return try {
            Base64.getDecoder().decode(encoded)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * The raw value, null when absent. `opt` never coerces, unlike the getters that would turn
     * "12" into a number; a JSON null comes back as JSONObject.NULL, which matches no type.
     */
    private fun field(json: String, name: String): Any? =
        try {
            JSONObject(json).opt(name)
        } catch (_: JSONException) {
            null
        }
}
