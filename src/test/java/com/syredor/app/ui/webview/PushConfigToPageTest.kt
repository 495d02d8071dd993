/*
 * Checks how WebViewActivity answers the page's push-config request and a new push token, by
 * reading the setPushConfig scripts it queues. pageAsksForPushConfig starts the screen and calls
 * getPushConfig on the "app" JavaScript interface, as the page would. pushConfigs then polls the
 * script queue, because answers can come from background work, and strips the doAction wrapper to
 * leave the JSON argument. The tests differ in whether the PlayServicesOnDevice shadow is
 * installed and whether the notification permission is granted.
 */
package com.syredor.app.ui.webview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import app.bridge.PlayServicesOnDevice
import app.bridge.WebAppInterface
import app.network.SecretBoxCipher
import com.syredor.app.application.SyredorApplication
import com.syredor.app.application.receivers.FcmListenerService
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The push configuration's page side: the page's app.getPushConfig() and a new push token are answered with setPushConfig. */
@RunWith(RobolectricTestRunner::class)
class PushConfigToPageTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings = app.component().preferenceProvider.get()
    private lateinit var screen: WebViewActivity

    /** What the screen has answered the page so far, waiting up to [waitMs] for a first answer. */
    private fun pushConfigs(waitMs: Long = 10_000): List<String> {
        // The loop drains the main looper, then sleeps 50 ms, until an answer appears or waitMs
        // runs out. With waitMs 0 it makes exactly one pass.
        val deadline = System.currentTimeMillis() + waitMs
        while (true) {
            ShadowLooper.idleMainLooper()
            val sent = screen.webViewClient.jsQueue.map { it.first }.filter { "setPushConfig" in it }
            // It returns as soon as any answer exists, so later answers are not waited for.
            if (sent.isNotEmpty() || System.currentTimeMillis() >= deadline) {
                // Turns FM.doAction('setPushConfig', {...}); into {...}, so the tests compare
                // plain JSON.
                return sent.map { it.removePrefix("FM.doAction('setPushConfig', ").removeSuffix(");") }
            }
            Thread.sleep(50)
        }
    }

    /** The page calls app.getPushConfig() on the running main screen. */
    private fun pageAsksForPushConfig() {
        // setup() runs the full create, start and resume sequence before the interface is called.
        screen = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)).setup().get()
        (shadowOf(screen.webView).getJavascriptInterface("app") as WebAppInterface).getPushConfig()
    }

    @Test
    fun withoutPlayServicesThePageIsToldWhy() {
        pageAsksForPushConfig()
        // Without the Play Services shadow, the answer is only a status saying why push is
        // unavailable.
        assertEquals(listOf("""{"status":"PLAY_SERVICES_MISSING_OR_INVALID"}"""), pushConfigs())
    }

    @Test
    @Config(shadows = [PlayServicesOnDevice::class])
    fun theNotificationPermissionIsAskedForAndADenialReachesThePage() {
        pageAsksForPushConfig()
        // One pass with no wait shows that nothing is answered while the permission request is
        // still open.
        assertEquals(emptyList<String>(), pushConfigs(waitMs = 0))
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The denial is delivered directly, with the request code and permissions the screen asked
        // for.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("""{"mayPushNotifications":false}"""), pushConfigs())
    }

    @Test
    @Config(shadows = [PlayServicesOnDevice::class])
    fun withPermissionTheTokenIsFetchedAndAFailureReachesThePage() {
        // The permission is granted before the screen starts, so no request is made and the screen
        // goes straight to fetching the token.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pageAsksForPushConfig()
        val answer = pushConfigs().single()
        // The message text of the failure is not fixed, so only the status prefix is checked.
        assertTrue(answer, answer.startsWith("""{"status":"FCM_REGISTRATION_FAILED","message":"""))
        // FirebaseApp started with the application: the token was really asked for (there is no network here)
        assertFalse(answer, "not initialized" in answer)
    }

    @Test
    fun aNewTokenReachesThePageWithDeviceIdKeyAndActions() {
        val user = UserId("u1")
        settings.getSession(user).accountSession.credentials = Credentials.Authenticated(AccountId("a1"), user, "sid=1", "token-1")
        settings.allUsers = setOf(user)
        settings.currentUser = user
        // commit() writes synchronously, so the screen reads these action and privacy values when
        // it builds the answer.
        settings.getSession(user).prefs.edit().putString("notification_action_1", "ARCHIVE")
            .putString("notification_action_2", "READ")
            .putString("notification_action_3", "REPLY").putBoolean("notification_private", true).commit()
        screen = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)).setup().get()
        // the screen subscribes to the token stream on the IO scheduler
        val deadline = System.currentTimeMillis() + 5_000
        // Waits up to 5 s until the screen observes the result stream, so the new token is not
        // emitted before anyone listens.
        while (!screen.viewModel.repository.resultSubject.hasObservers() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // Creates the service and calls onNewToken, as delivery of a new token would.
        Robolectric.setupService(FcmListenerService::class.java).onNewToken("token-2")
        // Serializes the key with Moshi's String adapter, so its quoting and escaping match the
        // JSON the screen sends. This relies on getOrCreateKey returning the key that is already
        // stored.
        val key = app.moshiProvider().get().adapter(String::class.java).toJson(SecretBoxCipher(app).getOrCreateKey())
        // The actions keep the order of notification_action_1 to 3, and notification_private
        // becomes isPrivacyModeEnabled.
        assertEquals(listOf("""{"token":"token-2","deviceId":"${settings.deviceId}","platform":"firebase","encryptionKey":$key,""" +
            """"mayPushNotifications":true,"actions":["ARCHIVE","READ","REPLY"],"isPrivacyModeEnabled":true}"""), pushConfigs())
    }
}
