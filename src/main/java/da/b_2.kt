package da

/** The app's name for an Rx Disposable. */
typealias b_2 = io.reactivex.rxjava3.disposables.Disposable
