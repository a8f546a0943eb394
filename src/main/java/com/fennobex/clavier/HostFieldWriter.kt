package com.fennobex.clavier

import com.fennobex.clavier.translation.TranslationMode
import com.fennobex.clavier.translation.TranslationState

/**
 * Writes live and final text into the host field. A live update replaces only the composing span
 * this writer set, never the user's own text.
 */
class HostFieldWriter {
    /** What is currently in the field as our composing span, if anything. */
    private var liveText: String? = null

    /** Chosen when the span started, so live updates and the commit cannot disagree about it. */
    private var separator = ""

    /** Whether the field currently carries our composing span. */
    val hasLiveText: Boolean get() = liveText != null

    fun showLive(
        field: HostField,
        text: String,
    ) {
        val current = liveText

        // Empty text clears our span, if there is one.
        if (text.isEmpty()) {
            if (current == null) return
            field.setComposing("")
            liveText = null
            return
        }

        // Nothing to rewrite when the span already holds this text.
        if (text == current) return
        // The separator is read only when a new span starts, and kept for every later update to
        // it.
        if (current == null) separator = separatorBefore(field)
        field.setComposing(separator + text)
        liveText = text
    }

    fun insert(
        field: HostField,
        text: String,
    ) {
        // While a live span stands, reuse the separator it was written with; otherwise read it fresh.
        val separator = if (liveText != null) separator else separatorBefore(field)
        // Committing replaces the composing span, so the final text lands where the live text
        // stood, with the same separator.
        field.commit(separator + text)
        liveText = null
    }

    /**
     * Drops the live span unless the composing region still ends at a collapsed cursor. Returns
     * whether it was dropped.
     */
    fun onSelectionChanged(
        selStart: Int,
        selEnd: Int,
        composingStart: Int,
        composingEnd: Int,
    ): Boolean {
        if (liveText == null) return false
        // Tracked means a caret with no selection sitting at the end of the composing region;
        // composingStart is -1 when the host has no region.
        val tracked =
            composingStart >= 0 &&
                selStart == selEnd &&
                selEnd == composingEnd
        if (tracked) return false

        liveText = null
        return true
    }

    /** Finishes our composing span, if any; returns whether there was one. */
    fun release(field: HostField?): Boolean {
        if (liveText == null) return false
        // The span is forgotten even without a field, so the next live update starts a fresh span.
        field?.finishComposing()
        liveText = null
        return true
    }

    private fun separatorBefore(field: HostField): String {
        val previous = field.lastCharBeforeCursor()
        return if (previous != null && !previous.isWhitespace()) " " else ""
    }

    companion object {
        fun liveText(
            mode: TranslationMode,
            insertsTranslation: Boolean,
            state: TranslationState,
            isSameLanguage: Boolean = false,
        ): String? {
            // An empty string clears the span. Null is returned only while a different-language
            // translation is not yet available.
            if (mode != TranslationMode.LIVE) return ""
            // Without inserting translations, only same-language input is shown live.
            if (!insertsTranslation && !isSameLanguage) return ""

            return when (state) {
                TranslationState.Empty -> ""
                is TranslationState.Translated -> state.translation
                is TranslationState.Draft -> if (isSameLanguage) state.source else null
                is TranslationState.Pending -> if (isSameLanguage) state.source else null
                is TranslationState.Failed -> if (isSameLanguage) state.source else null
            }
        }
    }
}
