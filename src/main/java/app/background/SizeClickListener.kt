/*
 * Click handler for a size row: a total within the limit is applied and closes the sheet at once,
 * while a larger one first needs confirmation in a dialog.
 */
package app.background

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.syredor.app.R
import media.ImageSize
import util.FileSizes

class SizeClickListener(private val sheet: ResizeFileSheet, private val size: ImageSize) :
    View.OnClickListener {
    override fun onClick(view: View) {
        val totalSize = sheet.viewModel.totalSize(size)
        // Strictly greater, so a total of exactly 50,000,000 bytes skips the dialog.
        if (totalSize > MAXIMUM_FILE_SIZE_FOR_UPLOAD_IN_BYTES) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(sheet.requireContext())
            builder
                .setMessage(
                    sheet.requireContext().getString(R.string.resize_too_large, FileSizes.format(
                        MAXIMUM_FILE_SIZE_FOR_UPLOAD_IN_BYTES))
                )
                .setPositiveButton("OK", ConfirmResizeListener(sheet, size))
                .setNegativeButton(
                    "Cancel",
                    DialogInterface.OnClickListener { _, _ ->

                    })
            val dialog: AlertDialog = builder.create()
            dialog.show()
            // Returning leaves the sheet open; ConfirmResizeListener applies the size and
            // dismisses only if OK is pressed, and Cancel does nothing.
            return
        }
        sheet.viewModel.setQuality(size)
        sheet.dismiss()
    }
}
