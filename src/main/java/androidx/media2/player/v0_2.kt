/*
 * Selects one of several behaviours by the integer kind fixed at construction and also serves as a
 * preference change and click handler. getAppInfo turns kind into a lookup of the app's label, its
 * PackageInfo or its ApplicationInfo with metadata, and returns null on any failure. The change
 * handler rewrites a list preference's summary. The click handler closes the file logger's writer
 * and sends every log file as attachments on one Sentry event.
 */
package androidx.media2.player

import android.app.ApplicationExitInfo
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.WindowManager

import androidx.preference.ListPreference
import androidx.preference.Preference

import io.sentry.Attachment
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.protocol.SentryId
import io.sentry.protocol.User
import app.network.AppLogger as FileLogger
import app.network.LogLevel
import logging.LoggingConfig
import prefs.PreferenceChangeHandler
import prefs.PreferenceClickHandler

import java.util.Date
import java.util.UUID
import util.Extensions

/**
 * Only getAppInfo reads kind: 25 gives the label, 24 the PackageInfo, and any other value the
 * ApplicationInfo.
 */
class v0_2(@JvmField val kind: Int) : PreferenceChangeHandler, PreferenceClickHandler {

    /** The first argument is ignored. */
    constructor(owner: Any?, kind: Int) : this(kind)

    fun b(): Long {
        return SystemClock.uptimeMillis()
    }

    fun getAppInfo(context: Context): Any? {
        return when (kind) {
            // Catching Throwable means any error, such as a missing resource, becomes null rather
            // than reaching the caller.
            25 -> try {
                val appInfo = context.applicationInfo
                val stringRes = appInfo.labelRes
                // The label comes from the string resource when labelRes is nonzero, then from
                // nonLocalizedLabel, and last from PackageManager.
                if (stringRes == 0) {
                    if (appInfo.nonLocalizedLabel != null) {
                        appInfo.nonLocalizedLabel.toString()
                    } else {
                        context.packageManager.getApplicationLabel(appInfo).toString()
                    }
                } else {
                    context.getString(stringRes)
                }
            } catch (e: Throwable) {
                null
            }
            24 -> try {
                context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: Throwable) {
                null
            }
            else -> try {
                context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA)
            } catch (e: Throwable) {
                null
            }
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val pref = preference as? ListPreference

        if (pref != null && pref.entries != null) {
            val t = pref.preferenceManager?.sharedPreferences?.getString(pref.key, "") ?: ""
            // A non-String newValue, such as null, falls back to the stored value, or to an empty
            // string when nothing is stored.
            val defaultValue = newValue as? String ?: t
            val idx: Int = pref.findIndexOfValue(defaultValue)
            pref.summary = pref.entries[idx]
        }

        // Always returns true, so the change is always accepted.
        return true
    }

    override fun captureLogFiles(it: Preference)
    {
        val logger = FileLogger
        val cloudLoggingEvent = LoggingConfig.cloudLoggingEvent
        // The writer is closed and cleared before the files are listed and attached.
        FileLogger.writer?.close()
        FileLogger.writer = null
        val files = FileLogger.logFiles()
        FileLogger.log(Extensions.logTag(logger), files.joinToString { it.name }, null, LogLevel.INFO)
        val now = Date()
        val id = SentryId()
        val e = SentryEvent(now)
        e.eventId = id
        val u = User()
        u.id = cloudLoggingEvent.userId()
        e.user = u
        val fileName = "logfile-${UUID.randomUUID()}"
        // A random fingerprint puts each upload in its own Sentry group instead of merging it with
        // earlier ones.
        e.fingerprints = listOf(fileName).toMutableList()
        val attachments = FileLogger.logFiles().map {
            Attachment(it.absolutePath)
        }
        var hints = Hint()
        hints.addAttachments(attachments)
        // captureEvent returns the event's id, which is then logged.
        val s = Sentry.captureEvent(e, hints)
        FileLogger.log(Extensions.logTag(logger), "captured event: $s", null, LogLevel.INFO)
    }

    companion object {
        @JvmStatic
        fun asApplicationExitInfo(value: Any?): ApplicationExitInfo? {
            // Null passes through, but any other non-ApplicationExitInfo value throws
            // ClassCastException.
            return value as ApplicationExitInfo?
        }

        @JvmStatic
        fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
            // This field exists only on API 28 and later.
            params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
        }
    }
}
