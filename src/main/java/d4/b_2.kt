package d4

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler

/** The main thread's scheduler (RxAndroid). */
object b_2 {
    @JvmStatic
    fun a(): Scheduler = AndroidSchedulers.mainThread()
}
