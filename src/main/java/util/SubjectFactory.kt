package util

import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

/** Creates the viewer's subjects; the argument names the expression in the source and is not read. */
object SubjectFactory {
    @JvmStatic
    fun createSubject(expression: String): PublishSubject<Any> = PublishSubject.create()

    @JvmStatic
    fun createLoadingSubject(expression: String): BehaviorSubject<Any> = BehaviorSubject.create()
}
