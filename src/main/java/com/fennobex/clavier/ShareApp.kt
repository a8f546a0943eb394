package com.fennobex.clavier

/**
 * The chat apps the keyboard produces audio for.
 */
enum class ShareApp(val packageName: String) {
    WHATSAPP("com.whatsapp"),
    TELEGRAM("org.telegram.messenger");

    /**
     * Exact match only: a null, unknown or longer package such as "com.whatsapp.w4b" gives null.
     */
    companion object {
        /**
         * `null` when the host app is not on the list.
         */
        fun fromPackage(packageName: String?): ShareApp? =
            entries.firstOrNull { it.packageName == packageName }
    }
}
