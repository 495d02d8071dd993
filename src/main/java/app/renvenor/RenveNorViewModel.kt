package app.renvenor

import adapters.CallbackAdapter
import androidx.lifecycle.ViewModel
import app.account.AccountRepository
import app.messaging.RepositoryCall
import app.network.AppLogger
import app.network.LogLevel
import app.push.cache.InstanceFactory
import ba.l
import com.syredor.app.R
import com.syredor.app.ui.webview.javascript.Blob
import format.FileSizes
import locator.ServiceLocator
import util.SubjectFactory

internal class RenveNorViewModel(private val repository: AccountRepository) : ViewModel() {
    /**
     * This must be assigned before showFileInfo runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var blob: Blob

    private val disposable: da.a_2 by lazy(InstanceFactory(4))

    /**
     * Only this module emits through the subjects. Observers get the hide() views, which cannot be
     * cast back to emit.
     */
    internal val titleSubject: za.b_2 = SubjectFactory.createSubject("create(...)")
    val title: l = titleSubject.hide()
    internal val fileUrlSubject: za.b_2 = SubjectFactory.createSubject("create(...)")
    val fileUrl: l = fileUrlSubject.hide()
    internal val errorSubject: za.b_2 = SubjectFactory.createSubject("create(...)")
    val error: l = errorSubject.hide()
    internal val infoSubject: za.b_2 = SubjectFactory.createSubject("create(...)")
    val info: l = infoSubject.hide()
    internal val loadingSubject: za.d_2 = SubjectFactory.createLoadingSubject("create(...)")
    val loading: l = loadingSubject.hide()
    internal val pdfSubject: za.b_2 = SubjectFactory.createSubject("create(...)")
    val pdf: l = pdfSubject.hide()
    internal val toastSubject: za.b_2 = SubjectFactory.createSubject("create(...)")
    val toast: l = toastSubject.hide()
    internal val toastSubject2: za.b_2 = SubjectFactory.createSubject("create(...)")
    val toast2: l = toastSubject2.hide()

    internal val subtitleSubject: za.b_2 = SubjectFactory.createSubject("create(...)")
    val subtitle: l = subtitleSubject.hide()
    internal val footerSubject: za.b_2 = SubjectFactory.createSubject("create(...)")
    val footer: l = footerSubject.hide()
    internal val statusSubject: za.b_2 = SubjectFactory.createSubject("create(...)")
    val status: l = statusSubject.hide()

    /**
     * This logs the failure and emits a generic error toast. It leaves the status unchanged.
     */
    internal fun reportError(throwable: Throwable) {
        AppLogger.e(LogLevel.ERROR, io.sentry.config.a_2.I(this), throwable)
        val message = ServiceLocator.context().getString(R.string.attachment_viewer_error_toast)
        toastSubject2.onNext(message)
    }

    /**
     * A null url leaves the subtitle as it was. The status always ends up as UNSUPPORTED_VIEWER.
     */
    internal fun showFileInfo(url: String?) {
        val filename = blob.name
        val formattedSize = FileSizes.format(blob.size)
        if (url != null) {
            subtitleSubject.onNext(url)
        }
        val title = kotlin.collections.c_2.p(filename, " · ", formattedSize)
        footerSubject.onNext(title)
        statusSubject.onNext(Sentinels.UNSUPPORTED_VIEWER)
    }

    internal fun downloadFile(url: String, name: String): pa.c_2 {
        val source = pa.b_2(RepositoryCall(repository, name, url, 4))
        val scheduler = ya.e_2.b
        ha.h_2.b(scheduler, "scheduler is null")
        val scheduled = pa.c_2(source, scheduler, 3)
        val onSubscribe = CallbackAdapter(ViewerEventHandler(this, 1), 18)
        val subscribed = pa.c_2(scheduled, onSubscribe, 1)
        val afterTerminate = CallbackAdapter(this, 19)
        return pa.c_2(subscribed, afterTerminate, 0)
    }

    override fun onCleared() {
        // The disposable is lazy, so if it was never used, this call creates it just to dispose
        // it.
        disposable.d()
    }
}
