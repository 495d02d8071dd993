/*
 * Bottom sheet that lists one row per image size with its estimated upload size, plus a progress
 * bar and a note. On attach it gets its view model from the activity's WebViewModel and registers
 * three ResizeObserver instances, which redraw rows, progress and note as data arrives. On view
 * creation it inflates the layout and binds each row to a SizeClickListener. The observers use the
 * fragment as lifecycle owner, so LiveData delivers only once it is started, after onCreateView
 * has set the lateinit views.
 */
package app.background

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.syredor.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.AppProvider
import di.AppComponentImpl
import app.network.AppLogger
import logging.LogLevel
import app.network.NavigatingTo
import media.ImageSize
import util.FileSizes
import app.lock2.ViewModelFactory
import app.webview2.WebViewModel
import callbacks.FilesCallback
import util.Extensions

// Sizes above this are shown as errors and need confirmation before use.
internal const val MAXIMUM_FILE_SIZE_FOR_UPLOAD_IN_BYTES = 50_000_000L

class ResizeFileSheet : BottomSheetDialogFragment() {
    /**
     * Callback handed in before attach; onAttach moves it onto the view model once, then clears it
     * here.
     */
    var pendingState: FilesCallback? = null
    lateinit var viewModel: NotificationDependencies
    /**
     * Filled in onCreateView with four entries; observers look rows up with getValue.
     */
    lateinit var views: Map<ImageSize, ViewRow>
    lateinit var progressBar: ProgressBar
    lateinit var note: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.resize_file_bottom_sheet, container, false)

        views = mapOf(
            ImageSize.SMALL to ViewRow(
                view.findViewById(R.id.resize_small),
                view.findViewById(R.id.separator_one),
                R.string.resize_small
            ),
            ImageSize.MEDIUM to ViewRow(
                view.findViewById(R.id.resize_medium),
                view.findViewById(R.id.separator_two),
                R.string.resize_medium
            ),
            ImageSize.LARGE to ViewRow(
                view.findViewById(R.id.resize_large),
                view.findViewById(R.id.separator_three),
                R.string.resize_large
            ),
            ImageSize.ORIGINAL to ViewRow(
                view.findViewById(R.id.resize_original),
                view.findViewById(R.id.separator_four),
                R.string.resize_original
            )
        )
        views.forEach {
            // Only the original-size row starts enabled; the others are enabled when
            // compressingData reports true.
            it.value.textView.isEnabled = it.key == ImageSize.ORIGINAL
            it.value.textView.setOnClickListener(SizeClickListener(this, it.key))
        }
        note = view.findViewById(R.id.note)
        progressBar = view.findViewById(R.id.progress)
        progressBar.progress = 0
        return view
    }

    fun updateRow(row: ViewRow, sizeInBytes: Long) {
        // Shows the row and its separator and uses the error colour when the size exceeds the
        // limit. The test is strictly greater: 60,000,000 bytes gets the error colour, exactly
        // 50,000,000 does not.
        row.textView.text = requireContext().getString(row.textResId, FileSizes.format(sizeInBytes))
        row.textView.isVisible = true
        row.separator.isVisible = true
        row.textView.setTextColor(
            row.textView.context.applicationContext.getColor(
                if (sizeInBytes > MAXIMUM_FILE_SIZE_FOR_UPLOAD_IN_BYTES) R.color.textbutton_error_colour else R.color.textbutton_colour_dark
            )
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AppLogger.logEvent(NavigatingTo("ResizeFileSheet"), LogLevel.INFO, Extensions.logTag(this), null)
        // These casts expect the application component and the factory to be these concrete types;
        // any other type throws ClassCastException.
        val factory = (AppProvider.application().component() as AppComponentImpl).viewModelFactoryProvider.get() as ViewModelFactory
        // Scoped to the activity's ViewModelStore, so the sheet shares the WebViewModel instance
        // held by the activity.
        viewModel = requireActivity().run {
            ViewModelProvider(
                viewModelStore,
                factory,
                defaultViewModelCreationExtras
            )
                .get(WebViewModel::class.java).resizeFileSheetViewModel
        }
        // A local copy keeps the null check valid for the mutable field.
        val state = pendingState
        if (state != null) {
            viewModel.onFilesChanged = state
            pendingState = null
        }
        // The kind number picks the branch in ResizeObserver: 0 for total size, 1 for per-size
        // progress, 2 for the compressing flag.
        viewModel.totalSizeData.observe(this, ResizeObserver(this, 0))
        viewModel.progressData.observe(this, ResizeObserver(this, 1))
        viewModel.compressingData.observe(this, ResizeObserver(this, 2))
    }
}
