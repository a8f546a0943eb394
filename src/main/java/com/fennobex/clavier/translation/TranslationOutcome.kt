package com.fennobex.clavier.translation

/** What a [Translator] returns: failures travel in-band instead of as exceptions. */
sealed interface TranslationOutcome {
    data class Success(val text: String) : TranslationOutcome

    data class Failure(val reason: FailureReason) : TranslationOutcome
}
