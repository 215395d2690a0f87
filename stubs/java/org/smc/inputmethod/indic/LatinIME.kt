/*
 * Stand-in for the host keyboard service, which is not in this repository: an InputMethodService
 * that shows the input view layout, drives BrandmojiLogic through its life cycle and answers the
 * key codes BrandmojiLogic sends. It has no keyboard layouts of its own: a character code is
 * typed as that character.
 */
package org.smc.inputmethod.indic

import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.android.inputmethod.keyboard.KeyboardActionListener
import com.android.inputmethod.latin.utils.StringUtils
import com.privavo.brandmoji.BrandmojiLogic
import com.privavo.brandmoji.BrandmojiPresenter.InputState
import com.privavo.brandmoji.view.BrandmojiView

class LatinIME : InputMethodService(), KeyboardActionListener {

    val inputLogic = InputLogic(this)

    internal var keyboardRoot: View? = null
    private var logic: BrandmojiLogic? = null

    override fun onCreateInputView(): View {
        val view = layoutInflater.inflate(R.layout.input_view, null)
        view.findViewById<BrandmojiView>(R.id.brandmoji_view).setKeyboardActionListener(this)
        keyboardRoot = view
        logic = BrandmojiLogic(this)
        logic?.onCreate(view)
        return view
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        logic?.onStart()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        logic?.onFinish()
        super.onFinishInputView(finishingInput)
    }

    override fun onCodeInput(code: Int, x: Int, y: Int, isKeyRepeat: Boolean) {
        val state = when (code) {
            CODE_ALPHA -> InputState.ABC
            CODE_EMOJI -> InputState.EMOJI
            CODE_BRANDS -> InputState.BRANDS
            else -> {
                inputLogic.connection.commitText(StringUtils.newSingleCodePointString(code), 1)
                return
            }
        }
        val brands = state == InputState.BRANDS
        keyboardRoot?.findViewById<View>(R.id.keyboard_view)?.visibility = if (brands) View.GONE else View.VISIBLE
        keyboardRoot?.findViewById<View>(R.id.brandmoji_view)?.visibility = if (brands) View.VISIBLE else View.GONE
        logic?.onStateChanged(state)
    }

    override fun onReleaseKey(code: Int, withSliding: Boolean) {
    }

    companion object {
        const val CODE_ALPHA = -14
        const val CODE_EMOJI = -11
        const val CODE_BRANDS = -17
    }
}

class InputLogic(ime: LatinIME) {
    val connection = RichInputConnection(ime)
}

/**
 * Real mode sends text to the focused app; simulated mode collects it, spans kept, in the input
 * view's backing edit at its cursor.
 */
class RichInputConnection(private val ime: LatinIME) {
    private var real = true

    fun isReal(): Boolean = real

    fun setIsReal(isReal: Boolean) {
        real = isReal
    }

    fun commitText(text: CharSequence, newCursorPosition: Int) {
        if (real) {
            ime.currentInputConnection?.commitText(text, newCursorPosition)
            return
        }
        val edit = ime.keyboardRoot?.findViewById<EditText>(R.id.backing_edit) ?: return
        val start = Math.max(0, Math.min(edit.selectionStart, edit.selectionEnd))
        val end = Math.max(0, Math.max(edit.selectionStart, edit.selectionEnd))
        edit.text.replace(start, end, text)
    }
}
