package e9

import android.content.Intent

/**
 * Firebase messaging's wake-lock holder: [b] releases the wake lock held for a wakeful intent,
 * through the library's own WakeLockHolder, which is not public.
 */
object j0_2 {
    @JvmStatic
    fun b(intent: Intent) {
        Class.forName("com.google.firebase.messaging.WakeLockHolder")
            .getDeclaredMethod("completeWakefulIntent", Intent::class.java)
            .apply { isAccessible = true }
            .invoke(null, intent)
    }
}
