/*
 * Checks whether the app holds a runtime permission through ContextCompat's backward-compatible
 * check.
 */
package compat

import android.content.Context
import androidx.core.content.ContextCompat

object PermissionCompat {
    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    @JvmStatic
    fun check(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)
}
