package extensions

/** The log tag of this object: its class's simple name. */
fun Any.logTag(): String = javaClass.simpleName
