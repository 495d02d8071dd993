package app.background

/** The squish state's factory: ServiceFactory's indices 0 (the scope) to 3 (the three live data holders). */
typealias LiveDataFactory = ServiceFactory
