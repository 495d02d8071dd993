package textinput

import android.widget.EditText

/** A text field's end icon that shows or hides the password. */
interface PasswordToggleDelegate {
    val passwordView: EditText

    fun refreshToggleIcon()
}
