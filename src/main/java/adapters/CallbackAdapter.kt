package adapters

import app.renvenor.RenveNorViewModel
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer

/**
 * An Rx callback by kind: 18 hands each value to the target function (the viewer's "loading" on
 * subscribe); 19 is the action after a download ends, turning that flag off again.
 */
internal class CallbackAdapter(private val target: Any?, private val kind: Int) : Consumer<Any>, Action {
    @Suppress("UNCHECKED_CAST")
    override fun accept(value: Any) {
        (target as (Any?) -> Unit).invoke(value)
    }

    override fun run() {
        (target as RenveNorViewModel).toastSubject.onNext(false)
    }
}
