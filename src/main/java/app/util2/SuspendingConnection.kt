/*
 * Declares a closeable connection whose transactions run a block through a suspend call, either
 * read-only or not.
 */
package app.util2

import kotlin.jvm.functions.Function2

interface SuspendingConnection : AutoCloseable {
    suspend fun runTransaction(readOnly: Boolean, block: Function2<Any?, Any?, Any?>): Any?
}
