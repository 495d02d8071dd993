/*
 * Gives inject.MoshiProvider of Any the name MoshiProvider in the providers package.
 */
package providers

typealias MoshiProvider = inject.MoshiProvider<Any>
