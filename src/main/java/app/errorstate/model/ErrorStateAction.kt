package app.errorstate.model

/**
 * A press of the error screen's retry button.
 */
class ErrorStateAction
