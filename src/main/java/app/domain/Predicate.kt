package app.domain

/**
 * A check that answers one question for its parameters.
 */
interface Predicate<in P, out R> {
    fun isEnabled(params: P): R
}
