/*
 * Re-exports app.prefs.StringPref under app.delegates by type alias.
 */
package app.delegates

typealias StringPref = app.prefs.StringPref
