package observable

/** Told each new value of an observable state. */
interface ValueCallback {
    fun update(source: Any?, value: Any)
}
