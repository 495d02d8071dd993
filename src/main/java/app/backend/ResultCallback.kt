package app.backend

/**
 * The function a CallbackAdapter of kind 0, 2 or 5 hands each value it accepts.
 */
typealias ResultCallback = (Any) -> Any?
