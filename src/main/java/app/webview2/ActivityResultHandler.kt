/*
 * Dispatches results from activity-result launchers to one of four branches picked by the mode
 * fixed at construction, and each branch casts both the host activity and the untyped result to
 * the types it expects. Modes 0 to 2 drive the web view. A permission answer either starts
 * repository observation or reports the denial to the page as JavaScript. A settings result may
 * reload the current page, and a file-picker result is handed to the pending chooser callback. The
 * mode must match the launcher's contract, because a result of the wrong type fails its cast.
 */
package app.webview2

import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.bridge.KeyedHandler
import app.device.DeviceUtils
import app.di.ServiceLocator
import app.lock2.LockScreenActivity
import app.network.AppLogger
import com.syredor.app.ui.settings.SyredorPreferenceActivity
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.app.ui.webview.javascript.PushConfig
import com.squareup.moshi.Moshi
import util.Extensions

class ActivityResultHandler(
    private val webViewActivity: LockScreenActivity,
    private val mode: Int
) : ActivityResultCallback<Any> {
    override fun onActivityResult(any: Any) {
        when (mode) {
            0 -> {
                val webViewActivity = this.webViewActivity as WebViewActivity
                // Mode 0 receives a Boolean grant flag; when permission is granted, observation
                // starts and nothing is sent to the page.
                if (any as Boolean) {
                    webViewActivity.viewModel.observeRepository()
                    return
                }
                val viewModel = webViewActivity.viewModel
                val permissionDenied = PushConfig.PermissionDenied()
                val moshi = ServiceLocator.appComponent().moshiProvider().get()
                // On denial, the PermissionDenied model is serialized with the app's shared Moshi
                // instance, and the resulting JSON is spliced as a literal argument into the
                // JavaScript call forwarded below.
                val json = moshi.adapter(PushConfig.PermissionDenied::class.java).toJson(permissionDenied)
                viewModel.forwardJsAction(KeyedHandler("FM.doAction('setPushConfig', " + json + ");", KeyedHandler.defaultCallback))
                return
            }
            1 -> {
                val webViewActivity = this.webViewActivity as WebViewActivity
                val activityResult = any as ActivityResult
                val resultCode = activityResult.resultCode
                val data = activityResult.data
                AppLogger.logInfo(Extensions.logTag(webViewActivity), "deviceSettingsResult($resultCode, $data")
                val webView = webViewActivity.webView
                // A reload happens only when the web view exists, the result carries data, and
                // that data sets require_refresh to true; any other result, including one with
                // null data, is only logged.
                if (webView != null && data != null && data.getBooleanExtra("require_refresh", false)) {
                    val appSettings = webViewActivity.preferenceStore.get()
                    val webViewClient = webViewActivity.webViewClient
                    val viewModel = webViewActivity.viewModel
                    // Falls back to the repository's app URL when the web view has no current URL.
                    val url = webView.url ?: webViewActivity.repository.get().getAppUrl2()
                    val deviceType = DeviceUtils.getDeviceType(webViewActivity)
                    val isDarkModeEnabled = appSettings.isDarkModeEnabled()
                    val boolValue = appSettings.isXRayEnabled
                    // The URL is rebuilt from the current device type and the dark-mode and X-ray
                    // settings before loading, so the reloaded page reflects any changed settings.
                    webViewClient.loadUrl2(viewModel.buildUrl(url, deviceType, isDarkModeEnabled, boolValue, false))
                    return
                }
                return
            }
            2 -> {
                val webViewActivity = this.webViewActivity as WebViewActivity
                val uriList = any as List<Uri>
                AppLogger.logInfo(Extensions.logTag(webViewActivity), "uploadFileResult ($uriList)")
                val uriArray: Array<Uri>
                if (uriList.isEmpty()) {
                    AppLogger.logInfo(Extensions.logTag(webViewActivity), "file upload request failed")
                    // An empty selection still answers the callback, with a single Uri.EMPTY, so
                    // the chooser request is completed rather than left open.
                    uriArray = arrayOf<Uri>(Uri.EMPTY)
                } else {
                    AppLogger.logInfo(Extensions.logTag(webViewActivity), "file upload request succeeded, uri=" + uriList)
                    uriArray = uriList.toTypedArray()
                }
                webViewActivity.fileChooserCallback?.onReceiveValue(uriArray)
                // Cleared after use so that a later result cannot invoke the same callback a
                // second time.
                webViewActivity.fileChooserCallback = null
                return
            }
            else -> {
                // Any mode other than 0–2 expects the host to be SyredorPreferenceActivity, and
                // the result is only logged.
                val syredorPreferenceActivity = this.webViewActivity as SyredorPreferenceActivity
                val activityResult2 = any as ActivityResult
                AppLogger.logInfo(Extensions.logTag(syredorPreferenceActivity), "foldersResultLauncher(" + activityResult2.resultCode + ", " + activityResult2.data + ")")
                return
            }
        }
    }
}
