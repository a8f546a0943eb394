package com.fennobex.clavier.translation

import java.net.URI

/**
 * Decides whether the translation server URL the user typed is usable at all.
 */
object ServerUrl {

    /**
     * True for an http(s) URL with a host and, if a port is given, a port in 1..65535.
     */
    fun isValid(url: String): Boolean {
        // Malformed syntax throws; any exception counts as invalid.
        val parsed = try {
            URI(url.trim())
        } catch (_: Exception) {
            return false
        }
        if (parsed.scheme != "http" && parsed.scheme != "https") return false
        if (parsed.host.isNullOrEmpty()) return false

        // A port of -1 means none was given.
        return parsed.port == -1 || parsed.port in 1..65535
    }
}
