package coroutines

import app.usecase.Predicate

/**
 * Runs use cases that take no parameters.
 */
object CoroutineUtils {
    @JvmStatic
    fun execute(useCase: Predicate<Unit>) = useCase(Unit)
}
