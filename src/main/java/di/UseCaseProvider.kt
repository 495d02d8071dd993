/*
 * Re-exports app.di.UseCaseProvider in the di package under the same name.
 */
package di

typealias UseCaseProvider = app.di.UseCaseProvider
