package injection

/**
 * Hands out one dependency of the application graph; the app/di providers build a new object on
 * each get().
 */
interface Provider : javax.inject.Provider<Any> {
    override fun get(): Any
}
