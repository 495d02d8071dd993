package app.predicate

/**
 * A use case: takes its parameters and returns its result.
 */
interface Predicate<P, R> {
    fun execute(params: P): R
}
