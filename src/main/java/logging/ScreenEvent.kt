/*
 * Lets the logging package use core.ScreenViewEvent under the name ScreenEvent.
 */
package logging

typealias ScreenEvent = core.ScreenViewEvent
