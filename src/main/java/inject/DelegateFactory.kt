package inject

/**
 * Wraps a provider so that its value is built once.
 */
object DelegateFactory {
    @JvmStatic
    fun <T : Any> of(delegate: javax.inject.Provider<*>?): MoshiProvider<T> = MoshiProvider.provider(delegate!!)
}
