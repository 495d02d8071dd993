/*
 * Lets the result package use contracts.ResultContract under the same name.
 */
package result

typealias ResultContract = contracts.ResultContract
