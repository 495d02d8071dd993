package app.push.cache

import io.reactivex.rxjava3.disposables.CompositeDisposable

/** Creates the bag the viewer model's subscriptions are kept in (kind 4, the one used). */
class InstanceFactory(private val kind: Int) : () -> CompositeDisposable {
    override fun invoke(): CompositeDisposable = CompositeDisposable()
}
