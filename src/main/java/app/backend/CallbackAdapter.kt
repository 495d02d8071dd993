/*
 * Adapts one object to several single-method callback interfaces: RxJava Consumer, Function and
 * Action, a preference change listener and a Play Services task completion listener. Only accept
 * and onComplete branch on kind. apply, run and onPreferenceChange ignore kind and cast target to
 * the one type they need. Each body casts target to the type it expects, so a kind and target that
 * don't match throw ClassCastException when the callback fires, not when the adapter is built.
 * AdvancedSettingsFragment builds one with kind 1 as its backend list listener.
 */
package app.backend

import android.app.AlertDialog
import android.content.Intent
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.devicesettings.AdvancedSettingsFragment
import app.devicesettings.ClickAction
import com.syredor.app.R
import com.syredor.jmap.models.core.Endpoint
import app.network.AppLogger
import app.network.DownloadCursorMapper
import app.network.DownloadObserver
import app.network.DownloadResult
import app.webview2.WebViewActionHandler
import app.webview2.WebViewEventHandler
import java.util.concurrent.ScheduledFuture
import app.push.cache.TransferCookiesUseCaseParams
import util.Extensions

/**
 * Shared implementation of several single-method interfaces: [kind] selects
 * which body runs and [target] is the object that body works on.
 */
class CallbackAdapter(
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : io.reactivex.rxjava3.functions.Consumer<Any>,
    Preference.OnPreferenceChangeListener,
    io.reactivex.rxjava3.functions.Function<Any, DownloadResult>,
    io.reactivex.rxjava3.functions.Action,
    com.google.android.gms.tasks.OnCompleteListener<Any?> {

    /** The form SyredorApplication builds it in: the target first. */
    constructor(target: Any, kind: Int) : this(kind, target)

    /**
     * Kinds 0, 2 and 5 pass the item to a ResultCallback, and kind 9 passes it to a
     * WebViewActionHandler. Kind 20 treats target as a plain Kotlin function and drops its return
     * value. Every other kind falls through to WebViewEventHandler.
     */
    override fun accept(o: Any) {
        when (kind) {
            0 -> (target as ResultCallback).invoke(o)
            2 -> (target as ResultCallback).invoke(o)
            5 -> (target as ResultCallback).invoke(o)
            9 -> (target as WebViewActionHandler).invoke(o)
            20 -> {
                @Suppress("UNCHECKED_CAST")
                val function = target as (Any) -> Any?
                function.invoke(o)
            }
            else -> (target as WebViewEventHandler).invoke(o)
        }
    }

    /**
     * Turns a Cursor into a DownloadResult through DownloadCursorMapper; an input that is not a
     * Cursor throws ClassCastException.
     */
    override fun apply(o: Any): DownloadResult {
        val cb = target as DownloadCursorMapper
        return cb.invoke(o as android.database.Cursor)
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val fragment = target as AdvancedSettingsFragment

        val pref = preference as ListPreference
        // The summary shows the label at the chosen value's index; a value missing from
        // entryValues gives index -1 and the array lookup throws.
        pref.summary = pref.entries[pref.findIndexOfValue(newValue as String)].toString()
        // Change listeners run before the preference saves the value, so this still reads the old
        // backend name, or "" when none is stored.
        val current = preference.preferenceManager?.sharedPreferences?.getString("backend", "") ?: ""
        // Choosing the backend that is already stored skips the cookie transfer, URL change and
        // dialog.
        if (current != newValue) {
            AppLogger.logInfo(Extensions.logTag(fragment), "backend changed to $newValue, preparing for restart")
            // Unknown endpoint names fall back to the default endpoint.
            val oldEndpoint = fragment.appSettings.get().visibleConfigurator.endpoints.find { it.name == current } ?: fragment.appSettings.get().activeEndpoint
            val newEndpoint = fragment.appSettings.get().visibleConfigurator.endpoints.find { it.name == newValue } ?: fragment.appSettings.get().activeEndpoint
            // Read before the overwrite below, because the cookie transfer and the URL conversion
            // both need the old URL.
            val currentUrl = fragment.appSettings.get().apiUrl
            // Cookies are moved before apiUrl changes, using the old and new endpoints, the user
            // URL built for the current user, and the current API URL.
            fragment.transferCookiesUseCase.get().transferCookies(
                TransferCookiesUseCaseParams(
                    oldEndpoint,
                    newEndpoint,
                    fragment.appSettings.get().buildUserUrl(fragment.userIdLazy.value, true, false),
                    currentUrl,
                ),
            )
            // Move the stored URL over to the new endpoint.
            val convertedUrl = Endpoint.convertUrl(currentUrl, oldEndpoint, newEndpoint)
            // Written now, so the relaunched app starts against the new endpoint.
            fragment.appSettings.get().apiUrl = convertedUrl
            // Show restart dialog
            val context = fragment.context
            // A detached fragment has no context, so no dialog is shown, although the endpoint and
            // URL have already changed.
            if (context != null) {
                // It cannot be cancelled, so it only closes through OK, and ClickAction kind 0
                // then schedules a relaunch and ends the process.
                AlertDialog.Builder(context)
                    .setTitle("Restart required")
                    .setMessage("The app needs to restart to apply this setting.")
                    .setPositiveButton("OK", ClickAction(0, context))
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .show()
            }
            // Both paths return true, so the preference always stores the new value.
            return true
        }
        return true
    }

    /**
     * Ignores kind: detaches and closes the observer's cursor.
     */
    override fun run() {
        val observer = target as DownloadObserver
        observer.swapCursor(null)
    }

    /**
     * The task's result is not read. Kind 6 hands the target Intent to e9.j0_2.b, and kind 7 calls
     * trySetResult(null) on the target's b. Any other kind cancels a ScheduledFuture without
     * interrupting it if it is already running.
     */
    override fun onComplete(task: com.google.android.gms.tasks.Task<Any?>) {
        when (kind) {
            6 -> e9.j0_2.b(target as Intent)
            7 -> (target as e9.l0_2).b.trySetResult(null)
            else -> (target as ScheduledFuture<*>).cancel(false)
        }
    }
}
