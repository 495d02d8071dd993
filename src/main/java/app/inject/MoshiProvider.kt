/*
 * Gives inject.MoshiProvider, with its type argument fixed to Any, a name in this package.
 */
package app.inject

typealias MoshiProvider = inject.MoshiProvider<Any>
