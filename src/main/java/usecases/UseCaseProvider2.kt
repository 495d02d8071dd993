/*
 * Holds twelve lateinit providers that must all be assigned before get is called. get hands the
 * providers themselves, not their values, in a fixed order to a new ViewModelFactory.
 */
package usecases

import app.lock2.ViewModelFactory
import injection.Provider

/**
 * Builds the screens' view-model factory from the providers set on its fields.
 */
class UseCaseProvider2(val index: Int) : Provider {
    /**
     * Reading any of these fields before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var multiDependency: javax.inject.Provider<*>
    lateinit var dependentService0: javax.inject.Provider<*>
    lateinit var useCase1: javax.inject.Provider<*>
    lateinit var preferenceProvider: javax.inject.Provider<*>
    lateinit var dependency2: javax.inject.Provider<*>
    lateinit var value4: javax.inject.Provider<*>
    lateinit var appService4: javax.inject.Provider<*>
    lateinit var value1: javax.inject.Provider<*>
    lateinit var value3: javax.inject.Provider<*>
    lateinit var storage: javax.inject.Provider<*>
    lateinit var pairedDependency0: javax.inject.Provider<*>
    lateinit var value0: javax.inject.Provider<*>

    /**
     * The arguments are positional, so reordering them changes which provider fills which factory
     * parameter.
     */
    override fun get(): Any = ViewModelFactory(
        multiDependency, dependentService0, useCase1, preferenceProvider,
        dependency2, value4, appService4, value1, value3, storage, pairedDependency0, value0,
    )
}
