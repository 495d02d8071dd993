/*
 * Gives inject.MoshiProvider, with its type argument fixed to Any, a name in this package.
 */
package app.provider

typealias MoshiProvider = inject.MoshiProvider<Any>
