/*
 * Makes app.errorstate.model.ErrorStateAction available in errormodel under the same name.
 */
package errormodel

typealias ErrorStateAction = app.errorstate.model.ErrorStateAction
