package da

import io.reactivex.rxjava3.disposables.CompositeDisposable

/** The app's name for an Rx CompositeDisposable; d() disposes it. */
typealias a_2 = CompositeDisposable

fun CompositeDisposable.d() = dispose()
