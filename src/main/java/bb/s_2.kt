package bb

import kotlin.coroutines.CoroutineContext

/** Merges two coroutine contexts; the second one's elements win. */
object s_2 {
    @JvmStatic
    fun a(first: CoroutineContext, second: CoroutineContext, fold: Boolean): CoroutineContext = first + second
}
