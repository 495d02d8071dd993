/*
 * Lets the managers package use logging.LogLevel under the same name.
 */
package managers

typealias LogLevel = logging.LogLevel
