package com.fennobex.clavier

/**
 * What the share screen has to show.
 */
internal data class ShareScreen(
    val rows: List<String>,
    val searchText: String,
    val selectedCount: Int,
    /** The row summary, or `null`. */
    val selectedNames: String?,
    val canSend: Boolean,
)
