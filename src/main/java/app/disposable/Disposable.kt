/*
 * Lets this package call Rx's CompositeDisposable, a bag of subscriptions disposed together,
 * Disposable.
 */
package app.disposable

typealias Disposable = io.reactivex.rxjava3.disposables.CompositeDisposable
