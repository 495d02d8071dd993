package app.subject

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * A stream the app pushes values into and others observe (Rx PublishSubject).
 */
class ComposeStateSubject<T : Any> {
    private val subject = PublishSubject.create<T>()

    fun onNext(value: T) = subject.onNext(value)

    fun hide(): Observable<T> = subject.hide()
}
