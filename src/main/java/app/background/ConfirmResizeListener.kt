/*
 * Dialog button handler that applies the chosen image size to the view model, then closes the
 * sheet.
 */
package app.background

import android.content.DialogInterface
import media.ImageSize

class ConfirmResizeListener(private val sheet: ResizeFileSheet, private val size: ImageSize) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        sheet.viewModel.setQuality(size)
        sheet.dismiss()
    }
}
