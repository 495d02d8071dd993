package rx

import io.reactivex.rxjava3.functions.Consumer

/**
 * Hands each value (or error) to [target]; [id] only tells the call sites apart.
 */
class ConsumerAdapter(val target: (Any?) -> Any?, val id: Int) : Consumer<Any> {
    override fun accept(value: Any) {
        target(value)
    }
}
