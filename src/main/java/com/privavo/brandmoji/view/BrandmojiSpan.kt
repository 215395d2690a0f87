/*
 * An image span that scales itself in three steps of `baseSize`. Assigning `size` resizes the
 * cached drawable immediately, while `isGif` delegates to the attached info.
 */
package com.privavo.brandmoji.view

import android.graphics.drawable.Drawable

import com.privavo.brandmoji.beans.BrandmojiInfo
import com.privavo.brandmoji.util.logW

public class BrandmojiSpan(drawable: Drawable, public val info: BrandmojiInfo, public val baseSize: Float) : CenteredImageSpan(drawable) {
    public enum class Size {
        S, M, L
    }

    public fun isGif(): Boolean {
        logW("type: ${getDrawable().javaClass.canonicalName}")
        return info.isGif()
    }

    private var mSize: Size = Size.M

    public var size: Size
        get() = mSize
        set(value) {
            mSize = value
            updateBounds()
        }

    /**
     * Sets a square of 2, 3 or 4 times baseSize, truncated; for example, baseSize 10 at M gives
     * 30×30.
     */
    public fun updateBounds() {
        val img = getCachedDrawable();
        val i = when (mSize) {
            Size.S -> (baseSize * 2).toInt()
            Size.M -> (baseSize * 3).toInt()
            Size.L -> (baseSize * 4).toInt()
        }
        img.setBounds(0, 0, i, i)
    }

}
