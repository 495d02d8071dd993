package textinput

/** A text field's end icon with its own click action. */
interface IconClickDelegate {
    fun onIconClicked()
}
