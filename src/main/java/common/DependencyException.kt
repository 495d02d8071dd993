package common

/**
 * A dependency that cannot be handed out; code tells why (7: not declared).
 */
class DependencyException(message: String, val code: Int) : RuntimeException(message)
