package components

/**
 * The key of a dependency: the class it is looked up by.
 */
data class Dependency(val type: Class<*>) {
    companion object {
        @JvmStatic
        fun of(type: Class<*>): Dependency = Dependency(type)
    }
}
