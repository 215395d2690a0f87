/*
 * A frame layout for the keyboard area that can take a keyboard action listener and opt into a
 * hardware layer. Its measured height is fixed to the default keyboard height from resources.
 */
package com.privavo.brandmoji.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.android.inputmethod.keyboard.KeyboardActionListener
import com.android.inputmethod.latin.utils.ResourceUtils

public class BrandmojiView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0)
: FrameLayout(context, attrs, defStyle) {

    /**
     * Starts as EMPTY_LISTENER so the field is never null before a listener is set.
     */
    private var mKeyboardActionListener: KeyboardActionListener = KeyboardActionListener.EMPTY_LISTENER

    /**
     * Passing false leaves the current layer type unchanged.
     */
    public fun setHardwareAcceleratedDrawingEnabled(enabled: Boolean) {
        if (enabled) {
            setLayerType(LAYER_TYPE_HARDWARE, null)
        }
    }

    public fun setKeyboardActionListener(listener: KeyboardActionListener) {
        mKeyboardActionListener = listener
    }

    /**
     * Outside the layout editor, the parent's width spec is kept and the height becomes exactly
     * the default keyboard height, whatever the parent offered.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Called by the framework to decide how big this view should be.
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            val res = getContext().getResources()
            val newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    ResourceUtils.getDefaultKeyboardHeight(res), View.MeasureSpec.EXACTLY)
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
        }
    }
}
