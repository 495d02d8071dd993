package rx

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate

/**
 * Hands each value to [target], as a filter (its answer) or as a consumer; [id] only tells the
 * call sites apart.
 */
class ObserverAdapter(val target: (Any?) -> Any?, val id: Int) : Predicate<Any>, Consumer<Any> {
    override fun test(value: Any): Boolean = target(value) as Boolean

    override fun accept(value: Any) {
        target(value)
    }
}
