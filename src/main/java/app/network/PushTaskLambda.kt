package app.network

import app.bridge.KeyedHandler
import app.network2.CacheCleaner
import app.webview2.WebViewModel
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.webview.WebViewActivity
import kotlinx.coroutines.CoroutineScope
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
    val args = model.repository.registerPushToken()
    val moshi = SyredorApplication.instance!!.moshiProvider().get()
    val json = moshi.adapter<Any>(args.javaClass).toJson(args)
    model.forwardJsAction(KeyedHandler("FM.doAction('setPushConfig', $json);", KeyedHandler.defaultCallback))
}
