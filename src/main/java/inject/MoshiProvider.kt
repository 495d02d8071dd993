/*
 * Adapts providers to one interface that is both injection.Provider and Dagger's Lazy. provider,
 * wrap and from memoize through DoubleCheck, so the delegate's get() runs at most once. The
 * private of turns the resulting getter into an object whose get() casts without a check; because
 * T is erased, a wrong type fails only where the value is used.
 */
package inject

import dagger.Lazy
import dagger.internal.DoubleCheck

/**
 * A provider that builds its value on the first get() and keeps it (Dagger's DoubleCheck).
 */
interface MoshiProvider<T : Any> : injection.Provider, Lazy<T> {
    override fun get(): T

    companion object {
        @JvmStatic
        fun <T : Any> provider(delegate: javax.inject.Provider<*>): MoshiProvider<T> =
            of(DoubleCheck.provider(delegate as javax.inject.Provider<Any?>)::get)

        @JvmStatic
        fun <T : Any> lazy(delegate: MoshiProvider<T>): MoshiProvider<T> = of(DoubleCheck.lazy(delegate)::get)

        @JvmStatic
        fun <T : Any> wrap(delegate: javax.inject.Provider<*>): MoshiProvider<T> =
            of(DoubleCheck.lazy(delegate as javax.inject.Provider<Any?>)::get)

        @JvmStatic
        fun <T : Any> from(delegate: javax.inject.Provider<*>): MoshiProvider<T> = wrap(delegate)

        @Suppress("UNCHECKED_CAST")
        private fun <T : Any> of(source: () -> Any?): MoshiProvider<T> = object : MoshiProvider<T> {
            override fun get(): T = source() as T
        }
    }
}
