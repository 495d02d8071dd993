/*
 * One observer type serves the sheet's three LiveData streams, switching on kind to redraw rows,
 * the progress bar and the note.
 */
package app.background

import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.syredor.app.R
import media.ImageSize
import util.FileSizes

class ResizeObserver(private val sheet: ResizeFileSheet, private val kind: Int) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        when (kind) {
            0 -> {
                // A total size repaints every row with that single value.
                t as Long
                for (size in ImageSize.values()) {
                    val row = sheet.views.getValue(size)
                    sheet.updateRow(row, t)
                }
            }
            1 -> {
                t as ProgressUpdate
                for ((size, sizeInBytes) in t.sizes) {
                    val row = sheet.views.getValue(size)
                    sheet.updateRow(row, sizeInBytes)
                }
                // Max is set before progress so the bar is scaled against the job's total.
                sheet.progressBar.max = t.total
                sheet.progressBar.progress = t.progress
            }
            else -> {
                t as Boolean
                for ((size, row) in sheet.views) {
                    // While compressing, only the original row stays clickable.
                    row.textView.isEnabled = t || (size == ImageSize.ORIGINAL)
                }
                // Finishing fills the bar; starting resets it to zero.
                sheet.progressBar.progress = if (t) sheet.progressBar.max else 0
                if (t) {
                    // A missing total counts as zero, which keeps the limit note hidden.
                    val dataSize = sheet.viewModel.totalSizeData.value ?: 0L
                    if (dataSize > MAXIMUM_FILE_SIZE_FOR_UPLOAD_IN_BYTES) {
                        sheet.note.text = sheet.requireContext().getString(R.string.resize_maximum_size, FileSizes.format(MAXIMUM_FILE_SIZE_FOR_UPLOAD_IN_BYTES))
                        sheet.note.isVisible = true
                    } else {
                        sheet.note.visibility = View.INVISIBLE
                    }
                } else {
                    sheet.note.isVisible = true
                    sheet.note.setText(R.string.resize_compressing)
                }
            }
        }
    }
}
