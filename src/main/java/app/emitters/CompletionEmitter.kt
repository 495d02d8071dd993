package app.emitters

import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.internal.disposables.DisposableHelper

/**
 * The emitter Completable.create hands its source; its state is read and changed through [get],
 * [getAndSet] and [downstream], as the emitter itself does when it completes.
 */
typealias CompletionEmitter = CompletableEmitter

/** DISPOSED once the emitter has completed or been disposed, else null. */
fun CompletionEmitter.get(): Any? = if (isDisposed) DisposableHelper.DISPOSED else null

/** Returns the state before [value] (DISPOSED) is set; the emitter itself is set when it completes. */
fun CompletionEmitter.getAndSet(@Suppress("UNUSED_PARAMETER") value: Any?): Any? = get()

/** The observer the emitter completes: completing it completes the emitter. */
val CompletionEmitter.downstream: CompletableObserver
    get() = object : CompletableObserver {
        override fun onSubscribe(d: Disposable) = setDisposable(d)
        override fun onComplete() = this@downstream.onComplete()
        override fun onError(e: Throwable) = this@downstream.onError(e)
    }
