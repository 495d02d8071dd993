/*
 * Joins three strings in order into one, with no separator.
 */
package strings

/** String helpers. */
object StringOutlines {
    fun concat(first: String, second: String, third: String): String = first + second + third
}
