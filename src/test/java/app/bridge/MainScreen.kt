package app.bridge

import android.app.Application
import android.content.Context
import app.di.AppComponent
import android.content.Intent
import app.cookies.CookieUtils
import app.settings.AppSettings
import com.google.android.gms.common.GoogleApiAvailability
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.jmap.models.core.Configurator
import com.squareup.moshi.Moshi
import mailserver.JmapServer
import mailserver.MailStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/**
 * The running main screen for the bridge and compose jobs: the app's settings point at the mail
 * server stand-in (its API URL and configurator, as the configuration download stores them), WebViewActivity is
 * started as the launcher starts it, and the page's calls go to the interface it registers as
 * "app". Scripts the app sends back to the page are collected from the view model's jsActions.
 * Cookies go to the app's cookie store (the web view's, kept for the whole process).
 */
abstract class MainScreen {
    val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))
    val context: Application = RuntimeEnvironment.getApplication()
    val component: AppComponent = (context as SyredorApplication).component()
    val settings: AppSettings = component.preferenceProvider.get()
    val moshi: Moshi = component.moshiProvider.get()
    val sent = mutableListOf<KeyedHandler>()
    val scripts get() = sent.map { it.key }
    lateinit var controller: ActivityController<WebViewActivity>
    val screen: WebViewActivity get() = controller.get()

    @After
    fun stopServer() = server.close()

    /**
     * Robolectric ends every test with Application.onTerminate, which cancels the app's
     * process-wide coroutine scope (a device never calls it); a later test in the same sandbox
     * gets the scope back live.
     */
    @Before
    fun liveAppScope() {
        val scope = SyredorApplication::class.java.getDeclaredField("coroutineScope\$delegate").apply { isAccessible = true }.get(null)
        scope.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            .set(scope, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    }

    fun open(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!): WebViewActivity {
        settings.apiUrl = server.apiUrl
        settings.internalConfigData =
            moshi.adapter(Configurator::class.java).fromJson(server.store.configuratorJson(server.baseUrl))!!
        settings.backend = "production"
        controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        screen.viewModel.jsActions.subscribe { sent.add(it) }
        return screen
    }

    /** The page's view of the app: the interface registered as "app". */
    val page: WebAppInterface get() = shadowOf(screen.webView).getJavascriptInterface("app") as WebAppInterface

    /**
     * The page's login: the server has set the user's cookie in the web view, then the page hands
     * over its JMAP session object (the stand-in's, for [user] with [token]).
     */
    fun signIn(user: String = "u1000", token: String = "token-1") {
        CookieUtils.cookieManager.value.setCookie(server.apiUrl, "${user}_sid=1")
        page.didLogin("""{"session": ${sessionJson(user, token)}}""")
        idle()
    }

    fun sessionJson(user: String = "u1000", token: String = "token-1") =
        javaClass.getResource("/mailserver/session.json")!!.readText()
            .replace("{apiUrl}", server.apiUrl).replace("u1000", user).replace("token-1", token)

    /** Another app hands the running screen an intent (the screen is singleTask). */
    fun deliver(intent: Intent) {
        controller.newIntent(intent)
        idle()
    }

    fun idle() {
        repeat(3) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
    }

    /** Waits for work the app does on its background threads. */
    fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }
}

/** A device with Google Play services: the availability check answers SUCCESS (0). */
@Implements(GoogleApiAvailability::class)
class PlayServicesOnDevice {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = 0

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = 0
}
