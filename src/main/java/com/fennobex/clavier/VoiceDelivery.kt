package com.fennobex.clavier

/**
 * How a spoken translation reaches the target app: inserted when the field
 * accepts the audio type, shared otherwise.
 */
object VoiceDelivery {

    /** The default MIME type of the delivered audio. */
    const val MIME_TYPE = "audio/mpeg"

    fun choose(fieldMimeTypes: Array<String>?, mimeType: String = MIME_TYPE): Delivery =
        if (mimeType.startsWith("audio/") &&
            fieldMimeTypes.orEmpty().any { accepts(it, mimeType) }
        ) {
            Delivery.INSERT
        } else {
            Delivery.SHARE
        }

    /**
     * Exact match or the two full wildcards only; the comparison is case-sensitive.
     */
    private fun accepts(accepted: String, mimeType: String): Boolean =
        accepted == mimeType || accepted == "audio/*" || accepted == "*/*"
}
