/*
 * Tells cloned from default voice; fromWire maps any non-null string other than "clone" to
 * DEFAULT.
 */
package com.fennobex.clavier.translation

/** Which voice a translation was spoken in. */
enum class VoiceKind {
    CLONE, DEFAULT;

    companion object {
        /** A missing value counts as [CLONE]. */
        fun fromWire(value: String?): VoiceKind = if (value == null || value == "clone") CLONE else DEFAULT
    }
}
