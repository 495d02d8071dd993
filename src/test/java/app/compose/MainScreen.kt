package app.compose

import android.content.Intent
import app.cookies.CookieUtils
import app.bridge.WebAppInterface
import app.di.AppComponent
import app.di.PreferenceReader
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.jmap.models.core.Configurator
import mailserver.JmapServer
import mailserver.MailStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The running main screen for the compose tests: the JMAP stand-in with the app's settings pointed
 * at it (its configuration file stored as J8 stores it), WebViewActivity started from the launcher,
 * and the page's side of the bridge ("app" on the web view).
 */
class MainScreen : AutoCloseable {
    val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))
    val app = RuntimeEnvironment.getApplication()
    val component = PreferenceReader.from(app).component() as AppComponent
    val settings = component.preferenceProvider.get()
    lateinit var controller: ActivityController<WebViewActivity>
    val activity: WebViewActivity get() = controller.get()

    fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainScreen {
        settings.internalConfigData = component.moshiProvider.get().adapter(Configurator::class.java)
            .fromJson(server.store.configuratorJson(server.baseUrl))!!
        settings.backend = "production"
        controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        idle()
        return this
    }

    /** The page's bridge object, as the page sees it ("app"). */
    val page: WebAppInterface get() = shadowOf(activity.webView).getJavascriptInterface("app") as WebAppInterface

    /**
     * The page signs in: the account's cookie is set for the API (in the app's cookie store, the
     * web view's, kept for the whole process) and the page calls app.didLogin.
     */
    fun signIn(): MainScreen {
        CookieUtils.cookieManager.value.setCookie(server.apiUrl, "u1000_sid=1")
        val session = javaClass.getResource("/mailserver/session.json")!!.readText().replace("{apiUrl}", server.apiUrl)
        page.didLogin("{\"session\": $session}")
        idle()
        return this
    }

    /** Another app hands the running screen an intent (the screen is singleTask). */
    fun deliver(intent: Intent) {
        controller.newIntent(intent)
        idle()
    }

    /** The scripts queued for the page, oldest first. */
    val scripts: List<String> get() = activity.webViewClient.jsQueue.map { it.first }

    /** Lets the main looper and the IO work run until [done] holds (at most 10 s). */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) idle()
    }

    fun idle() {
        repeat(3) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
    }

    override fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.close()
    }
}
