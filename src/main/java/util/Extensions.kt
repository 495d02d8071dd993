package util

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

object Extensions {
    /** The log tag of [obj]: its class's simple name. */
    @JvmStatic
    fun logTag(obj: Any): String = obj.javaClass.simpleName

    /** Adds [disposable] to [bag] so that it is disposed with it. */
    @JvmStatic
    fun addTo(disposable: Disposable, bag: CompositeDisposable): Disposable {
        bag.add(disposable)
        return disposable
    }

    /** Adds [disposable] to the bag that [bag] makes on first use. */
    @JvmStatic
    fun addTo(disposable: Disposable, bag: Lazy<CompositeDisposable>): Disposable = addTo(disposable, bag.value)
}
