/*
 * Calls the suspend block with whatever value the ref holds at call time.
 */
package app.util2

import kotlin.jvm.internal.Ref

class RefBlockLambda(
    private val block: suspend (Any?) -> Any?,
    private val ref: Ref.ObjectRef<Any?>
) {
    suspend fun run(): Any? = block(ref.element)
}
