package com.fennobex.clavier.translation

/** Lifecycle of the message the user has typed but not yet sent. */
sealed interface TranslationState {
    /**
     * Nothing has been typed; unlike Draft it carries no source.
     */
    data object Empty : TranslationState

    /** Raw input that has not been sent for translation. */
    data class Draft(val source: String) : TranslationState

    /** A translation has been requested for this input and is in flight. */
    data class Pending(val source: String) : TranslationState

    /**
     * Keeps the exact input this translation was produced from.
     */
    data class Translated(val source: String, val translation: String) : TranslationState

    /** The last translation attempt for [source] could not be completed, for [reason]. */
    data class Failed(val source: String, val reason: FailureReason) : TranslationState
}
