package io.sentry.config

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/** Adds this subscription to the bag, which ends it with the others. */
fun Disposable.d(bag: CompositeDisposable): Boolean = bag.add(this)
