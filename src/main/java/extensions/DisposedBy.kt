package extensions

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/** Adds this subscription to the bag, which ends it with the others. */
fun Disposable.disposedBy(bag: CompositeDisposable): Boolean = bag.add(this)
