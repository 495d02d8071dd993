/*
 * Gives this package's BackgroundTimeRecorder the use-case name LockAppUseCase.
 */
package app.lock

typealias LockAppUseCase = BackgroundTimeRecorder
