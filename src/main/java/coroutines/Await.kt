package coroutines

import app.predicate.Predicate

/**
 * Runs a use case that takes no parameters and returns its result.
 */
fun <R> Predicate<Unit, R>.await(): R = execute(Unit)
