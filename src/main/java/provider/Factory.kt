package provider

/**
 * A provider of one dependency of the application graph.
 */
typealias Factory<T> = inject.MoshiProvider<T>
