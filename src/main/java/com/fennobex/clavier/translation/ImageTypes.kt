package com.fennobex.clavier.translation

/**
 * Tells an image's MIME type from its first bytes, whatever its file name says.
 */
object ImageTypes {
    private val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    private val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
    private val RIFF = "RIFF".toByteArray(Charsets.US_ASCII)
    private val WEBP = "WEBP".toByteArray(Charsets.US_ASCII)
    private val GIF87 = "GIF87a".toByteArray(Charsets.US_ASCII)
    private val GIF89 = "GIF89a".toByteArray(Charsets.US_ASCII)

    /** "image/png", "image/jpeg", "image/webp" or "image/gif"; null for anything else. */
    fun detect(bytes: ByteArray): String? = when {
        bytes.has(PNG, at = 0) -> "image/png"
        bytes.has(JPEG, at = 0) -> "image/jpeg"
        // WebP is a RIFF container: "RIFF", a 4-byte length, then "WEBP".
        bytes.has(RIFF, at = 0) && bytes.has(WEBP, at = 8) -> "image/webp"
        bytes.has(GIF87, at = 0) || bytes.has(GIF89, at = 0) -> "image/gif"
        else -> null
    }

    // Too short a file simply doesn't match.
    private fun ByteArray.has(signature: ByteArray, at: Int): Boolean =
        size >= at + signature.size && signature.indices.all { this[at + it] == signature[it] }
}
