package com.fennobex.clavier

/** Why the automated send flow ended without sending. */
enum class AbortReason {
    /** More than one row carries the chat's title. */
    AMBIGUOUS,

    /** No row carries the chat's title. */
    NOT_FOUND,

    /** Something other than exactly that chat is selected. */
    WRONG_SELECTION,
}
