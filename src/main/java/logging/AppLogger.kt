/*
 * Lets the logging package use the network package's AppLogger under the same name.
 */
package logging

typealias AppLogger = app.network.AppLogger
