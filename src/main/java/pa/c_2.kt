package pa

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * One step on a Single, by kind: 3 subscribes on the scheduler, 1 runs the consumer on subscribe,
 * 0 runs the action after it ends. b subscribes an observer.
 */
class c_2(source: Single<Any>, argument: Any, kind: Int) : Single<Any>() {
    @Suppress("UNCHECKED_CAST")
    private val single: Single<Any> = when (kind) {
        3 -> source.subscribeOn(argument as Scheduler)
        1 -> source.doOnSubscribe(argument as Consumer<in Disposable>)
        else -> source.doAfterTerminate(argument as Action)
    }

    override fun subscribeActual(observer: SingleObserver<in Any>) = single.subscribe(observer)

    fun b(observer: SingleObserver<in Any>) = subscribe(observer)
}
