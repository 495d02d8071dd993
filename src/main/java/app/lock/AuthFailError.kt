package app.lock

/**
 * A prompt that ended without success; the message is the BiometricResult it ended with.
 */
class AuthFailError(message: String?) : Exception(message)
