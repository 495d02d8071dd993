/*
 * Builds random ids from 62 ASCII letters and digits, using SecureRandom.
 */
package ids

import java.security.SecureRandom

object IdGenerator {
    private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private val random = SecureRandom()

    /**
     * A random id of the given length.
     */
    @JvmStatic
    fun generate(length: Int): String = buildString(length) {
        // Each character is drawn independently and uniformly from CHARS.
        repeat(length) { append(CHARS[random.nextInt(CHARS.length)]) }
    }
}
