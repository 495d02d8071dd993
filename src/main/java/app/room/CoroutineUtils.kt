package app.room

import androidx.room.RoomDatabase
import androidx.room.withTransaction
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** Room's coroutine transaction, called with the compiled form of a suspend block. */
object CoroutineUtils {
    /**
     * Runs [block] (a suspend block in its compiled form: it takes the continuation) in a
     * transaction on [db], resuming [continuation] with its result.
     */
    @JvmStatic
    fun runInTransaction(db: RoomDatabase, block: Function1<Any?, Any?>, continuation: Continuation<Any?>): Any? =
        suspend { db.withTransaction { suspendCoroutineUninterceptedOrReturn<Any?> { block(it) } } }
            .startCoroutineUninterceptedOrReturn(continuation)
}
