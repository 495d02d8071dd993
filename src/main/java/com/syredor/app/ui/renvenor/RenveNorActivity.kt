/*
 * Shows a single attachment, passed in the launching intent as a serialized blob, and picks a PDF
 * pager, a zoomable image view, a video view or a web view by its MIME type. onCreate subscribes a
 * main-thread handler to each view model subject and stores the blob in the view model. It then
 * pushes a download result and a viewer state onto the view model's emitters, and those handlers
 * load the content and switch the visible view. The toolbar's download item runs a separate save
 * flow in startDownload, which needs storage permission at API 28 and below; its statuses drive
 * the progress bar and toasts. Subscriptions live in compositeDisposable, the view model's
 * disposables or downloadDisposable, and onDestroy disposes the activity-held ones and frees the
 * PDF adapter's cached bitmaps.
 */
package com.syredor.app.ui.renvenor

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.media2.player.MediaPlayer
import app.lock2.LockScreenActivity
import base.startShareIntent
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.syredor.app.R
import com.syredor.app.ui.webview.javascript.Blob
import es.voghdev.pdfviewpager.library.PDFViewPagerZoom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import app.network.AppLogger
import app.network.DownloadCursorMapper
import managers.DownloadError
import managers.LogLevel
import app.network.NavigatingTo
import pdf.PdfFile
import viewer.AttachmentDownloadListener
import viewer.AttachmentViewerState
import app.renvenor.RenveNorViewModel
import core.AppProvider
import di.AppComponentImpl
import viewer.AttachmentWebViewClient
import android.net.Uri
import android.widget.Toast
import androidx.core.view.isVisible
import app.network.DownloadFailed
import app.network.DownloadProgress
import app.network.LocalFile
import com.davemorrissey.labs.subscaleview.ImageSource
import util.Extensions
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter

class RenveNorActivity : LockScreenActivity() {

    /**
     * Holds every view model subscription made in onCreate, so one dispose call in onDestroy stops
     * all of those handlers from touching views after the activity is gone.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }
    /**
     * Created on first use in onCreate; a ViewModelProvider scoped to this activity returns the
     * instance already stored for it, if there is one, instead of building a new one.
     */
    private val viewModel by lazy {
        // The view model takes the account repository, so it comes from the app's factory.
        val factory = (AppProvider.application().component() as AppComponentImpl).viewModelFactoryProvider.get() as ViewModelProvider.Factory
        ViewModelProvider(this, factory).get(RenveNorViewModel::class.java)
    }
    private val toolBar by lazy { findViewById<Toolbar>(R.id.viewer_tool_bar) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progressCircular) }
    private val pdfViewPager by lazy { findViewById<PDFViewPagerZoom>(R.id.pdfViewPagerZoom) }
    private val webView by lazy { findViewById<WebView>(R.id.webView) }
    private val contentContainer by lazy { findViewById<NestedScrollView>(R.id.content_container) }
    private val errorView by lazy { findViewById<View>(R.id.error_view) }
    private var mediaPlayer: MediaPlayer? = null
    private val imageView by lazy { findViewById<SubsamplingScaleImageView>(R.id.image_view) }
    private val videoView by lazy { findViewById<VideoView>(R.id.video_view) }
    private val pdfView by lazy { findViewById<ImageView>(R.id.pdfImageView) }
    /**
     * Only one save download is observed at a time; startDownload replaces this reference with
     * each new subscription.
     */
    private var downloadDisposable: Disposable? = null
    private var pdfDocument: PdfFile? = null
    private val executor by lazy { Executors.newSingleThreadExecutor() }

    companion object {
        const val NO_FLAGS = 0
    }

    /**
     * Saves the blob through the account's attachment manager and turns its progress into statuses
     * for downloadProgress. A previous save that is still running is disposed first, so repeated
     * taps leave only one live subscription. Each progress item is mapped through
     * DownloadCursorMapper, and the cursor is released with swapCursor(null) on completion or
     * error. debounce keeps an item only after 250 ms pass with no newer one, so a burst of
     * updates shows as its latest value.
     */
    fun startDownload() {
        val disposable = downloadDisposable
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
        val repository = viewModel.accountRepository
        val url = viewModel.blob.url
        val name = viewModel.blob.name
        val manager = repository.attachmentManager
        val downloadStatus = run {
            // A refused download request is reported as an error status instead of failing.
            val download = try {
                manager.enqueueDownload(url, name)
            } catch (e: SecurityException) {
                val message = e.cause?.localizedMessage ?: e.localizedMessage
                // The cause's message is preferred when there is one; if both messages are null,
                // the !! throws a NullPointerException.
                return@run Observable.just(DownloadError(message!!))
            }
            // Destructures the enqueue result into the progress stream, the object whose cursor is
            // cleared below, and the total that the mapper also receives.
            val (progress, cleanup, total) = download
            val mapper = DownloadCursorMapper(cleanup, manager, total)
            progress.map(mapper)
                .doOnComplete { cleanup.swapCursor(null) }
                .doOnError { cleanup.swapCursor(null) }
                .debounce(250L, TimeUnit.MILLISECONDS)
        }
        // Statuses are observed on the main thread because downloadProgress changes the progress
        // bar and shows toasts.
        downloadDisposable = downloadStatus.observeOn(AndroidSchedulers.mainThread())
            .subscribe(::downloadProgress)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachment_viewer)

        // Making the toolbar the action bar lets onCreateOptionsMenu inflate into it, and
        // hideButtons later looks up its menu items there.
        setSupportActionBar(toolBar)

        toolBar.setNavigationOnClickListener { this.finish() }

        toolBar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.share_item -> viewModel.shareFile(this@RenveNorActivity)
                R.id.download_item -> {
                    // On API 28 and below, saving needs WRITE_EXTERNAL_STORAGE granted at runtime.
                    // If it is missing, the request uses code 1 and onRequestPermissionsResult
                    // starts the download once it is granted; newer versions start right away.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        if (ContextCompat.checkSelfPermission(this@RenveNorActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions(
                            this@RenveNorActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            1
                        ) else startDownload()
                    } else startDownload()
                }
            }
            // Returning true marks every click as handled, including ids that neither branch
            // matches.
            true
        }

        webView.setDownloadListener(AttachmentDownloadListener(this))

        webView.settings.apply {
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            allowContentAccess = true
            allowFileAccess = true
        }
        webView.webViewClient = AttachmentWebViewClient(this)

        applyInsets(this)

        // The handlers are subscribed before the blob is dispatched at the end of onCreate, so the
        // values pushed there find them already in place.
        viewModel.pdfSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe(::loadPdf, { makeErrorToast(it) })
            .also { Extensions.addTo(it, compositeDisposable) }

        // A value of true shows the progress bar; any other value hides it.
        viewModel.toastSubject.observeOn(AndroidSchedulers.mainThread())
            .map { if (it == true) View.VISIBLE else View.GONE }
            .subscribe(progressBar::setVisibility)
            .also { Extensions.addTo(it, compositeDisposable) }

        viewModel.shareSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::startShareIntent)
            .also { Extensions.addTo(it, compositeDisposable) }

        viewModel.footerSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe { toolBar.title = it as CharSequence }
            .also { Extensions.addTo(it, compositeDisposable) }

        viewModel.buttonsSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe { hideButtons(it) }
            .also { Extensions.addTo(it, compositeDisposable) }

        viewModel.toastSubject2.observeOn(AndroidSchedulers.mainThread())
            .subscribe { makeToast(it) }
            .also { Extensions.addTo(it, compositeDisposable) }

        viewModel.errorSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe { makeErrorToast(it) }
            .also { Extensions.addTo(it, compositeDisposable) }

        viewModel.statusSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe(::setActiveView)
            .also { Extensions.addTo(it, compositeDisposable) }

        viewModel.loadingSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe { webView.loadUrl("file://$it") }
            .also { Extensions.addTo(it, compositeDisposable) }

        viewModel.imageSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe(::loadImage)
            .also { Extensions.addTo(it, compositeDisposable) }

        viewModel.videoSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe { playVideo(it) }
            .also { Extensions.addTo(it, compositeDisposable) }

        // API 33 and above use the typed getSerializable; older versions use the untyped call with
        // a safe cast. Missing extras and a value of the wrong type both end in a
        // ClassCastException.
        val blob = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.extras?.getSerializable("blob", Blob::class.java) ?: throw ClassCastException("Stored value does not match requested type")
        } else {
            intent.extras?.getSerializable("blob") as? Blob ?: throw ClassCastException("Stored value does not match requested type")
        }

        viewModel.blob = blob
        viewModel.titleEmitter.onNext(blob.name)
        // The MIME type decides which viewer is shown.
        val type = blob.type
        // Each branch pushes one state and returns, so exactly one viewer is chosen. For example,
        // "application/pdf" is downloaded and its path goes to pdfEmitter. "image/png" takes the
        // image branch, and "audio/mpeg" uses the video view. Any other type, such as
        // "text/plain", is downloaded and shown in the web view.
        if (type == "application/pdf") {
            val download = viewModel.downloadFile(viewModel.blob.url, viewModel.blob.name)
            val observer = ConsumerSingleObserver<Any>({ viewModel.pdfEmitter.onNext(it) }, { viewModel.errorEmitter.onNext(it) })
            download.b(observer)
            // The observer is tied to the view model's disposables, not to compositeDisposable, so
            // onDestroy does not cancel this download.
            Extensions.addTo(observer, viewModel.disposables)
            viewModel.stateEmitter.onNext(AttachmentViewerState.PDF_VIEWER)
            return
        }
        if (type.startsWith("image/")) {
            // Only the URL is passed here; loadImage does the download once imageSubject delivers
            // it.
            viewModel.imageEmitter.onNext(viewModel.blob.url)
            viewModel.stateEmitter.onNext(AttachmentViewerState.IMAGE_VIEWER)
            return
        }
        if (type.startsWith("video/") || type.startsWith("audio/")) {
            // Video and audio are not downloaded first; the URL goes straight to the video view.
            viewModel.videoEmitter.onNext(viewModel.blob.url)
            viewModel.stateEmitter.onNext(AttachmentViewerState.VIDEO_VIEWER)
            return
        }
        val download = viewModel.downloadFile(viewModel.blob.url, viewModel.blob.name)
        val observer = ConsumerSingleObserver<Any>({ viewModel.loadingEmitter.onNext(it) }, { viewModel.errorEmitter.onNext(it) })
        download.b(observer)
        Extensions.addTo(observer, viewModel.disposables)
        viewModel.stateEmitter.onNext(AttachmentViewerState.WEB_VIEWER)
    }

    /**
     * The path is cast to String and opened as a PdfFile before the adapter is set, so a
     * SecurityException thrown there skips the adapter and leaves the pager empty.
     */
    private fun loadPdf(path: Any) {
        try {
            pdfDocument = PdfFile(path as String)
            pdfViewPager.adapter = PDFPagerAdapter(this, path)
        } catch (e: SecurityException) {
            // A password-protected file: the viewer says so and shows the file's name and size.
            makeToast(getString(R.string.attachment_viewer_password_pdf_toast))
            viewModel.showFileInfo(getString(R.string.unsupported_viewer_title_password_pdf))
        }
    }

    /**
     * Shows no toast itself: it casts the value to Throwable, reports it through the view model
     * and asks for the file info view with no title.
     */
    private fun makeErrorToast(error: Any) {
        viewModel.reportError(error as Throwable)
        viewModel.showFileInfo(null)
    }

    private fun makeToast(text: Any) {
        Toast.makeText(this, text as String, Toast.LENGTH_LONG).show()
    }

    /**
     * Only a Boolean true hides both items; false, null or any other value shows them. The safe
     * calls skip an item the menu does not contain.
     */
    private fun hideButtons(hide: Any) {
        toolBar.menu.findItem(R.id.share_item)?.isVisible = hide != true
        toolBar.menu.findItem(R.id.download_item)?.isVisible = hide != true
    }

    /**
     * Each state shows exactly one of the five views and hides the rest; a value that matches no
     * state hides all five.
     */
    private fun setActiveView(state: Any) {
        pdfViewPager.isVisible = state == AttachmentViewerState.PDF_VIEWER
        imageView.isVisible = state == AttachmentViewerState.IMAGE_VIEWER
        videoView.isVisible = state == AttachmentViewerState.VIDEO_VIEWER
        webView.isVisible = state == AttachmentViewerState.WEB_VIEWER
        contentContainer.isVisible = state == AttachmentViewerState.UNSUPPORTED_VIEWER
    }

    private fun loadImage(url: Any) {
        // The download ends on a background thread; the view is set on the main thread.
        val observer = ConsumerSingleObserver<Any>({ runOnUiThread { imageView.setImage(ImageSource.uri("file://$it")) } }, { makeErrorToast(it) })
        // Downloads the URL under the blob's name; a failure goes to makeErrorToast.
        viewModel.downloadFile(url as String, viewModel.blob.name).b(observer)
        Extensions.addTo(observer, viewModel.disposables)
    }

    /**
     * The parsed URI is set and playback is requested at once.
     */
    private fun playVideo(url: Any) {
        videoView.setVideoURI(Uri.parse(url as String))
        videoView.start()
    }

    /**
     * The progress bar stays visible only while items are DownloadProgress. Any other status hides
     * it; a saved location, a failure reason or an error message is also shown as a long toast.
     */
    private fun downloadProgress(result: Any) {
        progressBar.isVisible = result is DownloadProgress
        when (result) {
            is LocalFile -> makeToast(result.location)
            is DownloadFailed -> makeToast(result.reason)
            is DownloadError -> makeToast(result.message)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.viewer_menu, menu)
        return true
    }

    /**
     * Disposes the activity's subscriptions and the save download before releasing the PDF
     * adapter's resources and shutting down the executor.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
        downloadDisposable?.dispose()
        mediaPlayer?.close()
        val adapter = pdfViewPager.adapter as PDFPagerAdapter?
        if (adapter != null) {
            // Release the cached page bitmaps and the renderer.
            val pool = adapter.c
            if (pool != null) {
                val bitmaps = pool.d
                // Each non-null bitmap below pool.a is recycled and its slot cleared to null, so
                // nothing reads a recycled bitmap.
                for (i in 0 until pool.a) {
                    val bitmap = bitmaps[i]
                    if (bitmap != null) {
                        bitmap.recycle()
                        bitmaps[i] = null
                    }
                }
            }
            adapter.b?.close()
        }
        executor.shutdown()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Code 1 is the storage request made from the download item. The download starts only when
        // results exist and none is denied; an empty result does nothing.
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && !grantResults.contains(PackageManager.PERMISSION_DENIED)) startDownload()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // Logs the navigation at INFO level every time the activity resumes, not only on first
        // display.
        AppLogger.log(NavigatingTo("RenveNorActivity"), LogLevel.INFO, Extensions.logTag(this), null)
    }

    /**
     * After the superclass's handling, the content view is made INVISIBLE, which keeps its layout
     * space; showContent below makes it visible again.
     */
    override fun hideContent() {
        super.hideContent()
        findViewById<View>(R.id.content_view).visibility = View.INVISIBLE
    }

    override fun showContent() {
        super.showContent()
        findViewById<View>(R.id.content_view).visibility = View.VISIBLE
    }

}
