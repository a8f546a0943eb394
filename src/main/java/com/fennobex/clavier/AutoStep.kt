package com.fennobex.clavier

/**
 * One step of the automated send flow.
 */
sealed interface AutoStep {
    /** Put [Search.text] in the search box. */
    data class Search(val text: String) : AutoStep

    /** Press the row at [ClickRow.index] in the filtered result. */
    data class ClickRow(val index: Int) : AutoStep

    /** Press Send. */
    data object ClickSend : AutoStep

    /** Delivered. */
    data object Done : AutoStep

    /**
     * Ends the flow without sending; the reason says why.
     */
    data class Abort(val reason: AbortReason) : AutoStep
    /**
     * Nothing to act on in this step.
     */
    data object Wait : AutoStep
}
