package ya

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

/** The IO scheduler under the app's name. */
object e_2 {
    @JvmField
    val b: Scheduler = Schedulers.io()
}
