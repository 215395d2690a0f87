package com.privavo.brandmoji.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An ImageSpan that draws its drawable centred on the text line instead of sitting on the
 * baseline; the line grows to fit a drawable taller than the text.
 */
public open class CenteredImageSpan(drawable: Drawable) : ImageSpan(drawable) {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val bounds = getCachedDrawable().bounds
        if (fm != null) {
            val font = paint.fontMetricsInt
            val center = (font.ascent + font.descent) / 2
            fm.ascent = Math.min(font.ascent, center - bounds.height() / 2)
            fm.descent = Math.max(font.descent, center + bounds.height() / 2)
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        return bounds.right
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val drawable = getCachedDrawable()
        canvas.save()
        canvas.translate(x, (top + bottom - drawable.bounds.height()) / 2f)
        drawable.draw(canvas)
        canvas.restore()
    }

    /** The drawable given to the constructor, whose bounds set the span's size. */
    public fun getCachedDrawable(): Drawable = drawable
}
