/*
 * Routes callbacks to typed targets: one class implements several callback interfaces, and each
 * entry point casts target to the type that entry needs and forwards the call. accept dispatches
 * on kind, while apply, execute, onMenuItemClick and run each expect one fixed target type. The
 * share path creates two more ActionHandler instances and hands them to an RxJava
 * ConsumerSingleObserver.
 */
package app.handlers

import android.os.Build
import android.view.MenuItem
import app.renvenor.RenveNorAction
import app.renvenor.RenveNorViewModel
import app.renvenor.ViewerEventHandler
import app.renvenor.VisibilityMapper
import bb.ActionCallback
import com.syredor.app.R
import com.syredor.app.ui.renvenor.RenveNorActivity
import app.errorstate.binding.RetryButtonVisibility
import app.webview2.ActionLambda
import util.Extensions
import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver

// One class for several callbacks; [kind] selects what [target] is and how it is called.
class ActionHandler(val target: Any?, val kind: Int) :
    y5.b_2<Any?>, fa.f_2<Any?>, fa.n_2<Any?, Any?>, p.x2_2, fa.a_2 {

    /**
     * Each branch only casts target to the type its kind needs and passes value on unchanged, so a
     * target of any other type throws ClassCastException. A kind with no branch of its own, such
     * as 0, 9, 15, 19 or anything above 27, falls to else and is treated as a
     * RetryButtonVisibility.
     */
    override fun accept(value: Any?) {
        when (kind) {
            1 -> (target as ActionCallback).invoke(value)
            2 -> (target as ViewerEventHandler).invoke(value)
            3 -> (target as ViewerEventHandler).invoke(value)
            4 -> (target as ActionCallback).invoke(value)
            5 -> (target as ActionCallback).invoke(value)
            6 -> (target as ActionCallback).invoke(value)
            7 -> (target as ViewerEventHandler).invoke(value)
            8 -> (target as ViewerEventHandler).invoke(value)
            10 -> (target as ActionCallback).invoke(value)
            11 -> (target as ActionCallback).invoke(value)
            12 -> (target as ActionCallback).invoke(value)
            13 -> (target as ViewerEventHandler).invoke(value)
            14 -> (target as ActionCallback).invoke(value)
            16 -> (target as RenveNorAction).invoke(value)
            17 -> (target as RenveNorAction).invoke(value)
            18 -> (target as RenveNorAction).invoke(value)
            20 -> (target as ActionLambda).invoke(value)
            21 -> (target as RenveNorAction).invoke(value)
            22 -> (target as RenveNorAction).invoke(value)
            23 -> (target as RenveNorAction).invoke(value)
            24 -> (target as ActionCallback).invoke(value)
            25 -> (target as ActionCallback).invoke(value)
            26 -> (target as ActionCallback).invoke(value)
            27 -> (target as RetryButtonVisibility).invoke(value)
            else -> (target as RetryButtonVisibility).invoke(value)
        }
    }

    /**
     * The mapper's result is cast to Int, so a null or non-Int result throws; the Int is then
     * boxed as the Any? return.
     */
    override fun apply(value: Any?): Any? {
        val mapper = target as VisibilityMapper
        return mapper.invoke(value) as Int
    }

    // Schedules every active context once.
    override fun execute(): Any? {
        val initializer = target as e9.z_2
        for (context in (initializer.k_2 as x5.h_2).q(t0.b_2(20)) as Iterable<q5.i_2>) {
            (initializer.l as u2.j_2).c(context, 1, false)
        }
        // The result is always null; only the calls made in the loop matter.
        return null
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val activity = target as RenveNorActivity
        // Every branch, including an unknown item id in else, returns true, so the click always
        // counts as handled.
        when (item.itemId) {
            R.id.options_save -> {
                // Before API 29 writing to shared storage needs the permission first.
                if (Build.VERSION.SDK_INT < 29) {
                    // A nonzero result from h0.b_2.a sends the permission array and 1 to g0.b_2.e
                    // and returns without saving; on API 29 and above this check is skipped.
                    if (h0.b_2.a(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        val permissions = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
                        g0.b_2.e(activity, permissions, 1)
                        return true
                    }
                }
                activity.saveAttachment()
                return true
            }
            R.id.options_share -> {
                val viewModel = activity.viewModel
                val url = viewModel.blob.url
                val fileName = viewModel.blob.fileName
                // The url and mime type come from the view model's blob, and fileName is read now
                // so the success callback carries it.
                val single = viewModel.loadFile(url, viewModel.blob.mimeType)
                // Kinds 20 and 21 make accept send a success to the ActionLambda and an error to
                // the RenveNorAction.
                val onSuccess = ActionHandler(ActionLambda(5, viewModel, fileName), 20)
                val onError = ActionHandler(RenveNorAction(viewModel, 2), 21)
                // ConsumerSingleObserver passes a success value to onSuccess.accept and an error
                // to onError.accept, and it is itself a Disposable, which lets it go to
                // Extensions.addTo below.
                val observer = ConsumerSingleObserver<Any>(onSuccess, onError)
                single.b(observer)
                Extensions.addTo(observer, viewModel.disposables.value)
                return true
            }
            else -> return true
        }
    }

    /**
     * This ignores kind. The target must be an RenveNorViewModel, and false is pushed to
     * its loading stream.
     */
    override fun run() {
        (target as RenveNorViewModel).loading.onNext(false)
    }
}
