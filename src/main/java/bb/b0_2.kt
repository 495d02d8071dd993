package bb

import kotlin.coroutines.CoroutineContext

/** The app's name for kotlinx.coroutines' CoroutineScope; O() is its context. */
typealias b0_2 = kotlinx.coroutines.CoroutineScope

fun b0_2.O(): CoroutineContext = coroutineContext
