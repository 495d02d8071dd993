package app.network

import app.bridge.PushConfig
import app.bridge.ScriptCommand
import app.network2.CacheCleaner
import app.coroutine.CoroutineTasks
import app.push.PushSettings
import app.settings.SettingsStore
import app.webview2.WebViewModel
import bb.c0_2
import bb.n_2
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.webview.WebViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Deletes files in the image target cache directory that are older than one hour.
 */
fun clearImageTargetCacheBlock(activity: WebViewActivity): suspend CoroutineScope.() -> Unit = {
    CacheCleaner.instance.deleteOldFiles(1L, TimeUnit.HOURS, File(activity.cacheDir, "imageTarget/"))
}

/**
 * Loads the push configuration and hands it to the web app as JSON.
 */
fun sendPushConfigBlock(model: WebViewModel): suspend CoroutineScope.() -> Unit = {
    val args = model.pushSettings.pushConfig()
    val moshi = SyredorApplication.instance.moshi.get()
    val json = moshi.adapter(PushConfig::class.java).toJson(args)
    WebViewModel.dispatch(model, ScriptCommand("FM.doAction('setPushConfig', $json);", ScriptCommand.NONE))
}

/**
 * Launches a refresh of the push settings and waits for it to finish.
 */
fun awaitPushSettingsRefreshBlock(settings: PushSettings): suspend CoroutineScope.() -> Unit = {
    CoroutineTasks.launch(c0_2.b()) { settings.refresh() }.join()
}

/**
 * Suspends until the given deferred result is available and returns it.
 */
fun awaitResultBlock(deferred: n_2): suspend CoroutineScope.() -> Any? = {
    deferred.C()
}

/**
 * Reads the first stored settings snapshot, or an empty map when nothing is stored.
 */
fun readSettingsBlock(store: SettingsStore): suspend CoroutineScope.() -> Map<*, *> = {
    store.dataStore.data.firstOrNull()?.settings ?: emptyMap()
}
