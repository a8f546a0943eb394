/*
 * Draws a caret as a zero-width span, so the glyphs around it keep their place. getSize reports no
 * advance, and draw paints a stem plus two serifs in the given colour, sized from CaretStyle's dp
 * constants times density. draw puts the paint's colour back afterwards.
 */
package com.fennobex.clavier

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Draws a caret as a bar with serifs at its head and foot. It occupies no
 * advance width.
 */
class CaretSpan(private val color: Int, private val density: Float) : ReplacementSpan() {

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int = 0

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        val previous = paint.color
        paint.color = color
        val width = CaretStyle.WIDTH_DP * density
        val serif = CaretStyle.SERIF_DP * density
        val centre = x + width / 2f
        canvas.drawRect(centre - width / 2f, top.toFloat(), centre + width / 2f, bottom.toFloat(), paint)
        // At density 2 the stem is 6px wide, starting at x and extending right. Each serif is 16px
        // wide and 6px tall, centred on the stem.
        canvas.drawRect(centre - serif / 2f, top.toFloat(), centre + serif / 2f, top + width, paint)
        canvas.drawRect(centre - serif / 2f, bottom - width, centre + serif / 2f, bottom.toFloat(), paint)
        paint.color = previous
    }
}
