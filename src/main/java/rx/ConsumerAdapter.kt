package rx

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate

/**
 * Hands each value (or error) to [target]; as an error filter, answers what [target] returns.
 * [id] only tells the call sites apart.
 */
class ConsumerAdapter(val target: (Any?) -> Any?, val id: Int) : Consumer<Any>, Predicate<Any> {
    override fun accept(value: Any) {
        target(value)
    }

    override fun test(value: Any): Boolean = target(value) as Boolean
}
