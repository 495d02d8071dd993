package providers

/** A provider whose value is built when it is first asked for. */
typealias LazyProvider<T> = javax.inject.Provider<T>
