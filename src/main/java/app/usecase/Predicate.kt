package app.usecase

/**
 * A use case: one call with its parameters; each use case narrows the result type.
 */
interface Predicate<in P> {
    operator fun invoke(params: P): Any?
}
