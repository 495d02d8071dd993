package pa

import io.reactivex.rxjava3.core.Single
import java.util.concurrent.Callable

/** A Single of the callable's result (Rx's Single.fromCallable) under the app's name. */
fun b_2(callable: Callable<out Any>): Single<Any> = Single.fromCallable(callable)
