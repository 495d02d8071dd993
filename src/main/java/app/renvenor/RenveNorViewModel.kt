/*
 * Holds the viewer screen's state as RxJava subjects. Each subject is exposed to subscribers as a
 * read-only Observable through hide(). blob must be assigned before showFileInfo or shareFile
 * reads it. downloadFile builds a chain from a repository call. shareFile subscribes to that
 * chain, turns the downloaded path into a content URI and emits it on shareSubject. Its
 * subscription joins the shared CompositeDisposable, which onCleared disposes.
 */
package app.renvenor

import adapters.CallbackAdapter
import androidx.lifecycle.ViewModel
import app.account.AccountRepository
import app.messaging.RepositoryCall
import app.network.AppLogger
import app.network.LogLevel
import app.push.cache.InstanceFactory
import com.syredor.app.R
import com.syredor.app.ui.webview.javascript.Blob
import util.FileSizes
import android.app.Activity
import androidx.core.content.FileProvider
import java.io.File
import locator.ServiceLocator
import util.SubjectFactory
import util.Extensions
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Objects

internal class RenveNorViewModel(private val repository: AccountRepository) : ViewModel() {
    val accountRepository: AccountRepository get() = repository

    /**
     * Reading blob before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var blob: Blob

    /**
     * The disposable is created on first access. onCleared accesses it, so it is created there
     * even if nothing was ever added.
     */
    private val disposable: CompositeDisposable by lazy(InstanceFactory(4))

    /**
     * These are PublishSubjects, so a subscriber sees only events emitted after it subscribes.
     */
    internal val titleSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    val title: Observable<Any> = titleSubject.hide()
    internal val fileUrlSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    val fileUrl: Observable<Any> = fileUrlSubject.hide()
    internal val errorSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    val error: Observable<Any> = errorSubject.hide()
    internal val infoSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    val info: Observable<Any> = infoSubject.hide()
    /**
     * A BehaviorSubject replays its latest item to each new subscriber, so a screen that
     * subscribes again still sees the current loading state.
     */
    internal val loadingSubject: BehaviorSubject<Any> = SubjectFactory.createLoadingSubject("create(...)")
    val loading: Observable<Any> = loadingSubject.hide()
    internal val pdfSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    val pdf: Observable<Any> = pdfSubject.hide()
    internal val toastSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    val toast: Observable<Any> = toastSubject.hide()
    /**
     * toastSubject2 carries message strings. toastSubject receives true from ViewerEventHandler
     * kind 1.
     */
    internal val toastSubject2: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    val toast2: Observable<Any> = toastSubject2.hide()

    internal val subtitleSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    val subtitle: Observable<Any> = subtitleSubject.hide()
    internal val footerSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    val footer: Observable<Any> = footerSubject.hide()
    internal val statusSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    val status: Observable<Any> = statusSubject.hide()

    /**
     * ViewerEventHandler and ThumbnailLayoutListener both call this. It logs the throwable and
     * emits a generic error toast.
     */
    internal fun reportError(throwable: Throwable) {
        AppLogger.e(LogLevel.ERROR, Extensions.logTag(this), throwable)
        val message = ServiceLocator.context().getString(R.string.attachment_viewer_error_toast)
        toastSubject2.onNext(message)
    }

    /**
     * The url parameter is emitted as the subtitle only when it is non-null. The order is
     * subtitle, then footer, then status. For a blob named "a.pdf", the footer is "a.pdf · "
     * followed by the formatted size.
     */
    internal fun showFileInfo(url: String?) {
        val filename = blob.name
        val formattedSize = FileSizes.format(blob.size)
        if (url != null) {
            subtitleSubject.onNext(url)
        }
        val title = filename + " · " + formattedSize
        footerSubject.onNext(title)
        statusSubject.onNext(Sentinels.UNSUPPORTED_VIEWER)
    }

    /**
     * Each stage wraps the previous one. The source is a RepositoryCall on name and url, which is
     * then given a scheduler. Next comes an adapter around ViewerEventHandler kind 1, which pushes
     * true onto toastSubject. Last comes an adapter holding this view model.
     */
    internal fun downloadFile(url: String, name: String): pa.c_2 {
        val source = pa.b_2(RepositoryCall(repository, name, url, 4))
        val scheduler = ya.e_2.b
        // If the scheduler is null, this throws NullPointerException with "scheduler is null"
        // before any stage is built.
        Objects.requireNonNull(scheduler, "scheduler is null")
        val scheduled = pa.c_2(source, scheduler, 3)
        val onSubscribe = CallbackAdapter(ViewerEventHandler(this, 1), 18)
        val subscribed = pa.c_2(scheduled, onSubscribe, 1)
        val afterTerminate = CallbackAdapter(this, 19)
        return pa.c_2(subscribed, afterTerminate, 0)
    }

    // The names the viewer screen emits and subscribes under.
    internal val shareSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    internal val buttonsSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    internal val imageSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    internal val videoSubject: PublishSubject<Any> = SubjectFactory.createSubject("create(...)")
    /**
     * These aliases return the same subject objects. Emitting on titleEmitter therefore reaches
     * footer subscribers, not title subscribers.
     */
    internal val titleEmitter: PublishSubject<Any> get() = footerSubject
    internal val pdfEmitter: PublishSubject<Any> get() = pdfSubject
    internal val errorEmitter: PublishSubject<Any> get() = errorSubject
    internal val stateEmitter: PublishSubject<Any> get() = statusSubject
    internal val imageEmitter: PublishSubject<Any> get() = imageSubject
    internal val videoEmitter: PublishSubject<Any> get() = videoSubject
    internal val loadingEmitter: BehaviorSubject<Any> get() = loadingSubject
    internal val disposables: CompositeDisposable get() = disposable

    /** Downloads the file, then hands the viewer a content URI of it to share. */
    internal fun shareFile(activity: Activity) {
        // On success, the path is cast to String and mapped to a content URI under the app's file
        // provider authority. FileProvider throws IllegalArgumentException for a file outside its
        // configured paths. Download errors go to errorSubject.
        val observer = ConsumerSingleObserver<Any>({ path ->
            val uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), File(path as String))
            shareSubject.onNext(uri)
        }, { errorSubject.onNext(it) })
        downloadFile(blob.url, blob.name).b(observer)
        // Registering the observer lets onCleared cancel a pending share, so no URI is emitted
        // after the view model is cleared.
        Extensions.addTo(observer, disposables)
    }

    override fun onCleared() {
        // After dispose, a CompositeDisposable immediately disposes anything added to it later.
        disposable.dispose()
    }
}
