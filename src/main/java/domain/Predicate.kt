/*
 * A one-method test on a parameter; being a fun interface, a lambda can implement it.
 */
package domain

fun interface Predicate<T> {
    fun test(params: T): Boolean
}
