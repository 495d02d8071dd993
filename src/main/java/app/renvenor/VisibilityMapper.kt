/*
 * Maps values for view binding, chosen by kind. Kind 0 turns a Boolean into a View visibility
 * constant.
 */
package app.renvenor

import android.view.View
import qb.o_2

internal class VisibilityMapper(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
        when (kind) {
            0 -> {
                val isVisible = p as Boolean
                // false maps to INVISIBLE rather than GONE, so the view keeps its layout space.
                return if (isVisible) View.VISIBLE else View.INVISIBLE
            }
            else -> {
                val event = p as o_2
                return io.sentry.hints.i_2.e(event.a)
            }
        }
    }
}
