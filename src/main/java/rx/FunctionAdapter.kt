package rx

/**
 * Tells [target] that an event happened: it is called with Unit, whatever the event's value; [id]
 * only tells the call sites apart.
 */
class FunctionAdapter(val target: (Any?) -> Any?, val id: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = target(Unit)
}
