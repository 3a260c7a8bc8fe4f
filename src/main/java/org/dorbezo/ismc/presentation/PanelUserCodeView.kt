/*
 * Shows a row of six one-digit numeric boxes for PIN entry. Focus moves forward as digits are
 * typed and back on a repeated delete key. The view is the text watcher, focus listener and delete
 * listener for every box. focusedField, kept up to date by onFocusChange, is the box that
 * afterTextChanged and onDelete act on. The value setter fills the boxes under the settingValue
 * flag, so those writes neither move focus nor reach the listener.
 */
package org.dorbezo.ismc.presentation

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

class PanelUserCodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), TextWatcher, View.OnFocusChangeListener, DeleteKeyEditText.OnDeleteListener {

    /**
     * Built once in init; their array order is the digit order that value reads and writes.
     */
    private val fields: Array<DeleteKeyEditText>
    /**
     * True only while the value setter writes the boxes, so afterTextChanged ignores those writes.
     */
    private var settingValue = false
    private var focusedField: DeleteKeyEditText? = null
    private var listener: PinCompleteListener? = null
    /**
     * Counts delete key presses since the last typed digit or the last step back.
     */
    private var deleteStreak = 0

    init {
        gravity = Gravity.CENTER
        removeAllViews()
        setWillNotDraw(false)
        orientation = HORIZONTAL
        // LengthFilter(1) keeps each box to at most one character, so the joined text has one
        // digit per filled box.
        fields = Array(6) { index ->
            val editText = DeleteKeyEditText(context)
            addView(editText)
            editText.setEms(2)
            editText.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(1)))
            editText.setGravity(Gravity.CENTER)
            editText.isCursorVisible = false
            editText.isClickable = false
            editText.isLongClickable = false
            editText.setInputType(InputType.TYPE_CLASS_NUMBER)
            editText.addTextChangedListener(this@PanelUserCodeView)
            editText.setTextIsSelectable(false)
            editText.isFocusableInTouchMode = true
            editText.onFocusChangeListener = this@PanelUserCodeView
            editText.setOnDeleteListener(this@PanelUserCodeView)
            editText
        }
        showKeyboard()
    }

    /**
     * Focuses the first empty box from the left, or the last box when all six hold a digit.
     */
    private fun focusEmptyField() {
        for (field in fields) {
            if (field.length() == 0) {
                field.requestFocus()
                return
            }
        }
        fields.last().requestFocus()
    }

    fun showKeyboard() {
        focusEmptyField()
        // The keyboard toggle is posted 100 ms later on the focused box; if no box has gained
        // focus, nothing is posted.
        focusedField?.postDelayed({
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }, 100)
    }

    fun setPinViewEventListener(listener: PinCompleteListener) {
        this.listener = listener
    }

    // A second delete key press in a row moves focus back to the previous field.
    override fun onDelete(view: View) {
        ++deleteStreak
        focusedField?.apply {
            val index = fields.indexOfFirst { it == focusedField }
            // Example: with focus on box 3, the first delete press only counts and the second
            // focuses box 2, selects its digit and resets the count. On box 0 no step back
            // happens.
            if (index > 0 && deleteStreak > 1) {
                deleteStreak = 0
                fields[index - 1].apply {
                    requestFocus()
                    selectAll()
                }
            }
        }
    }
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable) {
        if (settingValue) return
        if (editable.length != 0) {
            deleteStreak = 0
            // The index comes from the focused box, not from the editable. For example, a digit in
            // box 2 moves focus to box 3, while the last box keeps focus.
            fields.indexOfFirst { it == focusedField }.takeIf { it >= 0 && it < fields.size - 1 && fields[it].length() != 0 }?.let { i ->
                fields[i + 1].requestFocus()
            }
        }
        // Sent after every user edit, deletions included; complete is true only when the joined
        // text has six characters.
        listener?.onPinComplete(value.length == fields.size)
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) focusedField = view as DeleteKeyEditText
    }

    var value: String
        get() = StringBuilder().run {
            fields.forEach { append(it.text) }
            toString()
        }
        set(value) {
            // Empty input, or input with any non-digit, returns with the boxes unchanged. Longer
            // input fills only the first six boxes, so "1234567" gives 123456.
            if (!value.matches(Regex("[0-9]+"))) return
            settingValue = true
            repeat(fields.size) {
                fields[it].setText(if (value.length > it) value[it].toString() else "")
            }
            settingValue = false
            // Example: "12" fills boxes 0 and 1, clears the rest and focuses box 2; the listener
            // is not called.
            focusEmptyField()
        }

    interface PinCompleteListener {
        fun onPinComplete(complete: Boolean)
    }
}
