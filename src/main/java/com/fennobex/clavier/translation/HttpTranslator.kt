package com.fennobex.clavier.translation

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * Blocking [Translator] for the translation server. Must be called off the main thread.
 *
 * POSTs `{"text", "source", "target"}` as JSON to [translateUrl], the translate URL from Settings, and
 * reads `{"translation"}` back. Like VoiceCloneClient, it never throws: every failure comes back as
 * a [TranslationOutcome.Failure].
 */
class HttpTranslator(
    private val translateUrl: String,
    private val clientToken: String? = null,
    private val connectTimeoutMs: Int = 4_000,
    // Text only, and LIVE mode waits on it while the user types, so far shorter than voice calls.
    private val readTimeoutMs: Int = 15_000,
) : Translator {

    override fun translate(text: String, pair: LanguagePair): TranslationOutcome {
        val connection =
            try {
                // A malformed URL or a non-HTTP scheme fails here, before any request.
                URI(translateUrl).toURL().openConnection() as HttpURLConnection
            } catch (_: Exception) {
                return TranslationOutcome.Failure(FailureReason.UNREACHABLE)
            }
        return try {
            val body = JSONObject()
                .put(JsonCodec.TEXT, text)
                .put(JsonCodec.SOURCE, pair.source.code)
                .put(JsonCodec.TARGET, pair.target.code)
                .toString()
                .toByteArray(Charsets.UTF_8)
            connection.requestMethod = "POST"
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            if (!clientToken.isNullOrBlank()) {
                connection.setRequestProperty("X-Client-Token", clientToken)
            }
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }

            val status = connection.responseCode
            if (status !in 200..299) {
                // errorStream is null when the server sent no error body.
                connection.errorStream?.close()
                // 403 is the token too here: text translation has no device secret.
                val reason = when (status) {
                    401, 403 -> FailureReason.UNAUTHORIZED
                    else -> FailureReason.SERVER_ERROR
                }
                return TranslationOutcome.Failure(reason)
            }
            val raw = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // A blank translation would erase the user's text, so it counts as no translation.
            val translation = JsonCodec.readStringField(raw, JsonCodec.TRANSLATION)
                ?.takeIf { it.isNotBlank() }
                ?: return TranslationOutcome.Failure(FailureReason.INVALID_RESPONSE)
            TranslationOutcome.Success(translation)
        } catch (_: IOException) {
            TranslationOutcome.Failure(FailureReason.UNREACHABLE)
        } catch (_: RuntimeException) {
            TranslationOutcome.Failure(FailureReason.UNREACHABLE)
        } finally {
            connection.disconnect()
        }
    }
}
