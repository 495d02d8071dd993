package za

/** The app's name for an Rx BehaviorSubject of any value. */
typealias d_2 = io.reactivex.rxjava3.subjects.BehaviorSubject<Any>
