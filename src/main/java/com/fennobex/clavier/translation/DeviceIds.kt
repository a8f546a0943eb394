package com.fennobex.clavier.translation

import java.util.UUID

/**
 * Picks the id the voice server knows this device by.
 */
object DeviceIds {
    /** How many characters of the id the settings screen shows. */
    private const val SHORT_LENGTH = 8

    /**
     * The stored id comes first, so an id once used keeps naming the enrolled voice; then Android's
     * id; [newId] is called only when neither is usable.
     */
    fun choose(androidId: String?, stored: String?, newId: () -> String): String =
        stored?.takeIf { it.isNotBlank() }
            ?: androidId?.takeIf { it.isNotBlank() }
            ?: newId()

    /** A random UUID, e.g. "3f2b8c1e-...". */
    fun newId(): String = UUID.randomUUID().toString()

    /** Enough of the id for the user to tell devices apart, without the whole of it. */
    fun shortForm(id: String): String = id.take(SHORT_LENGTH)
}
