package bb

/**
 * A callback the main screen builds by kind. Kind 20, the one it uses, filters the web view
 * client's loading states: true for the state that says the page has finished loading.
 */
class ActionCallback(val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = value == false
}
