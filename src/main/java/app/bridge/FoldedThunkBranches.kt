package app.bridge

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.text.TextUtils
import app.binder.SessionCallback
import app.compat.ActivityOptionsApi34
import app.compat.ActivityOptionsApi36
import app.database.DatabaseConfig
import app.database.JournalMode
import app.hooks.SqliteHook
import app.intents.IntentHolder
import app.network.AppLogger
import app.sql.SqlStatements
import app.sqlite.SqliteDriver
import app.util.SqliteOpener
import app.webview3.BrowserWebViewClient
import com.syredor.app.R
import com.syredor.app.ui.webview.javascript.SetUserPreference
import com.syredor.jmap.models.core.UserId
import com.squareup.moshi.Moshi
import io.sentry.internal.debugmeta.c_2
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import okhttp3.Address
import okhttp3.CertificatePinner
import okhttp3.Handshake
import okhttp3.internal.connection.ConnectPlan

/**
 * The branches ThunkAction carried for library code folded into it (Room's database opener, the
 * Custom Tabs intent builder's internals, OkHttp's certificate pinner and connect plan). The app
 * builds ThunkAction only with kinds 0 and 2, and kind 2 now goes through the Custom Tabs library
 * itself; these are kept here unchanged, out of the build.
 */
class FoldedThunkBranches(val kind: Int, val target: Any?, val value: Any?, val extra: Any?) {
    /**
     * Returns the connection for kind 1, Unit for kind 2, and the pinner or connect-plan result
     * otherwise; slots that do not match the kind fail with ClassCastException.
     */
    fun invoke(): Any? {
        return when (kind) {
            1 -> {
                val opener = target as SqliteOpener
                val driverHolder = extra as c_2
                val fileName = value as String
                // configureDatabase runs with isInitializing set, so an open started from inside
                // it throws here instead of configuring the same database twice.
                if (opener.isInitializing) {
                    throw IllegalStateException("Recursive database initialization detected. Did you try to use the database instance during initialization? Maybe in one of the callbacks?")
                }
                val connection = (driverHolder.j as SqliteDriver).open(fileName)
                if (!opener.isConfigured) {
                    try {
                        // The finally clears the flag even when configuration throws, so a later
                        // open can retry instead of being reported as recursive.
                        opener.isInitializing = true
                        SqliteOpener.configureDatabase(opener, connection)
                    } finally {
                        opener.isInitializing = false
                    }
                } else {
                    // Write-ahead logging gets NORMAL synchronous mode; any other journal mode
                    // gets FULL.
                    if ((opener.configuration as DatabaseConfig).journalMode == JournalMode.WRITE_AHEAD_LOGGING) {
                        SqlStatements.execute(connection, "PRAGMA synchronous = NORMAL")
                    } else {
                        SqlStatements.execute(connection, "PRAGMA synchronous = FULL")
                    }
                    // A connection to an already configured database gets only per-connection
                    // setup and the open callback, not the full configuration.
                    SqliteOpener.configureConnection(connection)
                    (opener.callback as SqliteHook).onOpen(connection)
                }
                connection
            }
            2 -> {
                val context = extra as Context
                val client = target as BrowserWebViewClient
                val url = value as String
                val color = context.getColor(R.color.accent_colour)
                val session = client.session
                val intent = Intent("android.intent.action.VIEW")
                // Without a session no package is set, so the system picks the app that handles
                // the VIEW intent.
                if (session != null) {
                    intent.setPackage((session.componentName as ComponentName).packageName)
                    val callback = session.callback as SessionCallback
                    val sessionBundle = Bundle()
                    sessionBundle.putBinder("android.support.customtabs.extra.SESSION", callback)
                    intent.putExtras(sessionBundle)
                }
                // Forces the alpha byte to full opacity: a colour of 0x3366CC becomes 0xFF3366CC,
                // so the toolbar colour is never translucent.
                val toolbarColor = color or 0xff000000.toInt()
                val colorBundle = Bundle()
                colorBundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor)
                intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
                // The session extra is present even when no session exists, carrying a null binder
                // in that case.
                if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                    val emptySessionBundle = Bundle()
                    emptySessionBundle.putBinder("android.support.customtabs.extra.SESSION", null)
                    intent.putExtras(emptySessionBundle)
                }
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true)
                intent.putExtras(Bundle())
                intent.putExtras(colorBundle)
                intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0)
                val sdkInt = Build.VERSION.SDK_INT
                val locales = LocaleList.getAdjustedDefault()
                // An empty locale list gives null, which TextUtils.isEmpty treats as empty, so no
                // header is added.
                val languageTag = if (locales.size() > 0) locales.get(0).toLanguageTag() else null
                if (!TextUtils.isEmpty(languageTag)) {
                    val headers: Bundle = if (intent.hasExtra("com.android.browser.headers")) {
                        intent.getBundleExtra("com.android.browser.headers")!!
                    } else {
                        Bundle()
                    }
                    // An Accept-Language value already in the headers bundle is kept; only a
                    // missing one is filled from the first locale.
                    if (!headers.containsKey("Accept-Language")) {
                        headers.putString("Accept-Language", languageTag)
                        intent.putExtra("com.android.browser.headers", headers)
                    }
                }
                var options: ActivityOptions? = null
                if (sdkInt >= 34) {
                    val basicOptions = ActivityOptions.makeBasic()
                    ActivityOptionsApi34.configure(basicOptions)
                    options = basicOptions
                }
                // Background interaction is enabled unless the intent carries the disable extra;
                // this branch never puts that extra, so it reads false and interaction stays
                // enabled.
                if (sdkInt >= 36) {
                    val activityOptions = options ?: ActivityOptions.makeBasic()
                    options = activityOptions
                    ActivityOptionsApi36.setBackgroundInteraction(
                        activityOptions,
                        !intent.getBooleanExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION", false),
                    )
                }
                // Null below API 34, where no options were made, so the activity starts without an
                // options bundle.
                val optionsBundle = options?.toBundle()
                IntentHolder(26)
                // The URL is set as the intent's data after all extras, just before the activity
                // starts.
                intent.data = Uri.parse(url)
                context.startActivity(intent, optionsBundle)
                Unit
            }
            3 -> CertificatePinner.a(target as CertificatePinner, extra as List<*>, value as String)
            else -> ConnectPlan.a(target as CertificatePinner, value as Handshake, extra as Address)
        }
    }
}
