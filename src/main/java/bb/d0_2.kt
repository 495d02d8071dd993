package bb

/** The app's name for kotlinx.coroutines' CoroutineStart. */
typealias d0_2 = kotlinx.coroutines.CoroutineStart
