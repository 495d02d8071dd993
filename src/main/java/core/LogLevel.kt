/*
 * Makes logging.LogLevel available in the core package under the same name.
 */
package core

typealias LogLevel = logging.LogLevel
