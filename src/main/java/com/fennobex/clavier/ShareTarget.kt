package com.fennobex.clavier

/**
 * A null, blank (e.g. "  ") or own package gives null, so no host is assumed.
 */
object ShareTarget {

    /** The focused app's package, unless it is blank or this app itself. */
    fun hostPackage(focusedApp: String?, ownPackage: String): String? =
        focusedApp?.takeIf { it.isNotBlank() && it != ownPackage }
}
