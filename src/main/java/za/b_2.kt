package za

/** The app's name for an Rx PublishSubject of any value. */
typealias b_2 = io.reactivex.rxjava3.subjects.PublishSubject<Any>
