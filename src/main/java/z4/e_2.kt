package z4

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

/** RxJava's schedulers: b is the I/O one. */
object e_2 {
    @JvmField
    val b: Scheduler = Schedulers.io()
}
