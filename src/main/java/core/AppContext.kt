/*
 * Lets core code refer to app.application.AppContext under this package's name.
 */
package core

typealias AppContext = app.application.AppContext
