package ba

/** The app's name for an Rx Observable of any value. */
typealias l = io.reactivex.rxjava3.core.Observable<Any>
