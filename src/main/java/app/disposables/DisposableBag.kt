package app.disposables

/** A bag of Rx subscriptions disposed together: Rx's CompositeDisposable. */
typealias DisposableBag = io.reactivex.rxjava3.disposables.CompositeDisposable
