package ja

/** Rx's two-consumer Single observer (success, error) under the app's name. */
typealias g_2 = io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver<Any>
