/*
 * Gives inject.MoshiProvider of Any the name MoshiProvider in the preferences package.
 */
package preferences

typealias MoshiProvider = inject.MoshiProvider<Any>
