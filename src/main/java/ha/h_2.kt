package ha

/** Rx's null check under the app's name: throws NullPointerException with the message. */
object h_2 {
    @JvmStatic
    fun <T> b(value: T?, message: String): T = value ?: throw NullPointerException(message)
}
