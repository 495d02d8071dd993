package app.inject

/** A provider of one dependency of the application graph. */
typealias Factory = javax.inject.Provider<*>
