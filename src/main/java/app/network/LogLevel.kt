/*
 * Lets this package use logging.LogLevel by its short name without an import.
 */
package app.network

typealias LogLevel = logging.LogLevel
