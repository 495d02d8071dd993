/*
 * Exposes BuildConfig values; loggingEnabled starts at DEBUG but, being MutableLiveData, can be
 * changed and observed at runtime.
 */
package features

import androidx.lifecycle.MutableLiveData
import com.syredor.app.BuildConfig

/**
 * Build-time switches of the app.
 */
object FeatureFlags {
    val isDebugMode: Boolean = BuildConfig.DEBUG
    val versionCode: Long = BuildConfig.VERSION_CODE.toLong()
    val loggingEnabled = MutableLiveData(BuildConfig.DEBUG)
}
