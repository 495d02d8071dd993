package components

import providers.LazyProvider

/**
 * Looks up a component's dependencies: single values, providers and sets, by class or by key.
 */
interface ComponentContainer {
    fun getDependency(dependencyClass: Class<*>): Any?
    fun getDependencyByKey(dependency: Dependency?): Any?
    fun getProvider(dependencyClass: Class<*>): LazyProvider<Any>
    fun getProviderByKey(dependency: Dependency?): LazyProvider<Any>
    fun getSetProviderByKey(dependency: Dependency?): LazyProvider<Set<Any>>
    fun getSetByKey(dependency: Dependency?): Set<Any>
}
