package db

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/** Creates channels under the app's name; flags is the default-argument mask and is not read. */
object j_2 {
    @JvmStatic
    fun <E> a(capacity: Int, onBufferOverflow: BufferOverflow, flags: Int): Channel<E> = Channel(capacity, onBufferOverflow)
}
