/*
 * Checks that a push whose aps payload holds a badge number makes the app broadcast that count to
 * the launcher. The test registers a home activity whose package also answers the badge action. It
 * then hands a RemoteMessage straight to FcmListenerService, idles the main looper and reads the
 * broadcast from the application's shadow.
 */
package com.syredor.app.application.receivers

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.syredor.app.application.SyredorApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A badge push sets the launcher's badge count. */
@RunWith(RobolectricTestRunner::class)
class BadgePushTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication

    /**
     * Only the package and activity name are set, enough for the package manager to return this
     * match.
     */
    private fun resolving(packageName: String) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main" }
    }

    @Test
    fun badgePushSendsTheCountToTheLauncher() {
        // A launcher that takes the common badge broadcast.
        val packages = shadowOf(app.packageManager)
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), resolving("org.example.launcher"))
        packages.addResolveInfoForIntent(Intent("android.intent.action.BADGE_COUNT_UPDATE"), resolving("org.example.launcher"))

        Robolectric.setupService(FcmListenerService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
            putString("google.message_id", "m1")
            // aps is a JSON string; badge 3 becomes the count extra.
            putString("aps", """{"badge":3}""")
        }))
        shadowOf(Looper.getMainLooper()).idle()

        val badge = shadowOf(app).broadcastIntents.single { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        // The default of -1 makes a missing extra fail instead of reading as 0.
        assertEquals(3, badge.getIntExtra("badge_count", -1))
        assertEquals(app.packageName, badge.getStringExtra("badge_count_package_name"))
    }
}
