/*
 * Lets app.prefs code use app.state.BooleanPref under the same name.
 */
package app.prefs

typealias BooleanPref = app.state.BooleanPref
