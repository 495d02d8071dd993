package textinput

import android.widget.EditText

/** A text field's end icon that clears the text. */
interface ClearTextDelegate {
    val editText: EditText?

    fun refreshClearIcon()
}
