package app.network

import android.content.Context

/**
 * This app's installed version; throws PackageManager.NameNotFoundException when the package
 * manager does not know it.
 */
class PackageVersionInfo(context: Context) {
    val versionName: String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
