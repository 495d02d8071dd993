package app.background

import android.content.DialogInterface

/** A dialog button that only closes the dialog (kind 0: cancel, 1: ok). */
class DismissAction(private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
