package db

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * A producer coroutine: V starts the block, which sends into the channel; W iterates what it sent;
 * j cancels both. The channel is closed when the block ends, with its failure if it failed.
 */
class o_2<E>(private val parentContext: CoroutineContext, private val channel: Channel<E>) {
    private var job: Job? = null

    fun V(start: CoroutineStart, receiver: o_2<E>, block: suspend (ProducerScope<E>) -> Unit) {
        job = CoroutineScope(parentContext).launch(start = start) {
            val scope = object : ProducerScope<E>, CoroutineScope by this, SendChannel<E> by receiver.channel {
                override val channel: SendChannel<E> get() = receiver.channel
            }
            try {
                block(scope)
                receiver.channel.close()
            } catch (e: Throwable) {
                receiver.channel.close(e)
                throw e
            }
        }
    }

    fun W(): Iterator<E> = Iterator(channel.iterator())

    fun j(cause: CancellationException?) {
        job?.cancel(cause)
        channel.cancel(cause)
    }

    class Iterator<E>(private val iterator: ChannelIterator<E>) {
        suspend fun b(): Boolean = iterator.hasNext()

        fun d(): E = iterator.next()
    }
}
