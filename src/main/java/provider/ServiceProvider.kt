package provider

/** A provider of one dependency of the application graph. */
typealias ServiceProvider<T> = javax.inject.Provider<T>
