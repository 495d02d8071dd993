package factory

/** A provider of one use case of the application graph. */
typealias Factory<T> = javax.inject.Provider<T>
