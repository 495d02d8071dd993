package text

/**
 * Joins "name=value" cookie entries into one Cookie header value.
 */
object JoinUtils {
    @JvmStatic
    fun joinToCookieString(separator: String, entries: List<String>): String = entries.joinToString(separator)
}
