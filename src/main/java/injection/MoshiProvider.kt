/*
 * injection.MoshiProvider is inject.MoshiProvider with its value type fixed to Any.
 */
package injection

typealias MoshiProvider = inject.MoshiProvider<Any>
