package e4

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/** A bag of subscriptions, ended together by d(). */
class a_2 {
    private val bag = CompositeDisposable()

    fun add(disposable: Disposable): Boolean = bag.add(disposable)

    fun d() = bag.dispose()
}
