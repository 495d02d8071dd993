/*
 * The error screen's UI state is errorstyle.ErrorStateStyle under a model name.
 */
package app.errorstate.model

typealias ErrorStateUiState = errorstyle.ErrorStateStyle
