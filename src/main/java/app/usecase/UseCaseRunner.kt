package app.usecase

import app.predicate.Predicate

/**
 * Runs a use case that takes no parameters.
 */
object UseCaseRunner {
    fun <R> execute(useCase: Predicate<Unit, R>): R = useCase.execute(Unit)
}
