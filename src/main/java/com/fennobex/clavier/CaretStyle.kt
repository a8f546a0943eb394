package com.fennobex.clavier

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object CaretStyle {
    /** Opaque amber, #FBBF24. */
    const val COLOR = 0xFFFBBF24.toInt()

    const val WIDTH_DP = 3f

    /** Comfortably wider than the stem, still a mark rather than a block. */
    const val SERIF_DP = 8f

    /** WCAG contrast between two opaque colours. */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // Ranges from 1 for equal colours to 21 for black against white; argument order does not
        // matter.
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    private fun luminance(color: Int): Double {
        fun channel(shift: Int): Double {
            // Alpha is ignored; only the red, green and blue bytes feed luminance.
            val c = ((color shr shift) and 0xFF) / 255.0
            return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
    }
}
