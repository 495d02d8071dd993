/*
 * Holds app-wide settings in two private SharedPreferences files, exposing each entry as a
 * delegated property under a fixed key, and caches one UserSettings per user id. Per-user data
 * such as the display name, the saved page URL and the flag that reveals restricted endpoints
 * comes from those cached sessions, so hasBiometricUsers, getUserSettingsMap and buildUserUrl all
 * go through getSession. Endpoint selection reads the stored configurator, matching the backend
 * name first, then taking the first endpoint, then loading the bundled asset if nothing is stored.
 */
package app.settings

import io.sentry.protocol.User
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.application.AppContext
import app.coroutine.StringSetStore
import app.messaging.JsonPrefDelegate
import app.prefs.StringPref
import app.state.BooleanPref
import app.state.IntPref
import app.util.MoshiProvider
import com.syredor.app.BuildConfig
import com.syredor.app.data.domain.models.DarkMode
import com.syredor.jmap.models.core.Configurator
import com.syredor.jmap.models.core.Endpoint
import com.syredor.jmap.models.core.UserId
import com.squareup.moshi.JsonReader
import app.state.LongPref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okio.buffer
import okio.source
import java.io.File

class AppSettings(
    val context: Context,
    folderSaveDir: File,
    private val moshi: MoshiProvider,
) {
    /**
     * Lazy, so each preferences file is opened on first access rather than at the start of
     * construction.
     */
    val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("device_settings", Context.MODE_PRIVATE)
    }
    private val sensitivePrefs: SharedPreferences by lazy {
        context.getSharedPreferences("sensitive_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Filled by getSession, which creates one UserSettings per user id on first request and reuses
     * it afterwards.
     */
    private val sessionsByUser = mutableMapOf<UserId, UserSettings>()

    init {
        // The block is posted to the main thread rather than run inline, and it only ever raises
        // the stored version: for example, a stored 0 and a VERSION_CODE of 42 store 42.
        MainScope().launch(Dispatchers.Main) {
            val newVersion = BuildConfig.VERSION_CODE
            if (lastAppVersion < newVersion) {
                lastAppVersion = newVersion
            }
        }
    }

    var deviceId by StringPref(sensitivePrefs, "device_id")

    /**
     * Stored as JSON under "configurator". The default has no endpoints, so until a config is
     * saved, findSelectedEndpoint returns null and activeEndpoint falls back to the bundled asset.
     */
    var internalConfigData: Configurator by JsonPrefDelegate(
        prefs,
        moshi.get().adapter(Configurator::class.java),
        "configurator",
        Configurator(emptyList(), mapOf("Android" to 1L))
    )
    var configuratorUpdated by LongPref(prefs, "configurator_updated")
    val configuratorUrl by StringPref(prefs, "configurator_url", "https://api.provider.example/mobile/config.json")
    var backend by StringPref(prefs, "backend", "Production")
    val baseUrl by StringPref(prefs, "base_url", "")
    val isInAppBrowserEnabled by BooleanPref(prefs, "inapp_browser_enabled", false)
    val isRequestDesktopSiteEnabled by BooleanPref(prefs, "request_desktop_site", false)
    val isRememberPageEnabled by BooleanPref(prefs, "remember_page_enabled", false)
    val isRemoteDebuggingEnabled by BooleanPref(prefs, "remote_debugging_enabled", false)
    val isXRayEnabled by BooleanPref(prefs, "x_ray_enabled", false)
    var tokenDebugInfo by StringPref(sensitivePrefs, "debug_token_info")
    var isFirstGooglePlayServicesError by BooleanPref(sensitivePrefs, "first_google_play_services_error", true)
    var lastAppVersion by IntPref(sensitivePrefs, "last_app_version", 0)

    var apiUrl by StringPref(prefs, "apiUrl", "https://api.mail-provider.example/jmap/api/")
    var darkMode: DarkMode by JsonPrefDelegate(
        prefs, "dark_mode", DarkMode.Companion::fromString, DarkMode.Companion::toString
    )
    var isAuthRequired by BooleanPref(prefs, "screen_lock_enabled", false)
    val authRequired: Boolean get() = isAuthRequired

    val authTimeout by LongPref(prefs, "auth_timeout")
    val authPrivacy by BooleanPref(prefs, "auth_privacy", false)
    var authRequiresBiometric by BooleanPref(prefs, "screen_lock_require_biometrics", false)
    var allUsers: Set<UserId> by StringSetStore(prefs)
    var currentUser: UserId by JsonPrefDelegate(prefs, "currentUser", { UserId(it) }, { it.rawValue })
    var maxObjectsInGet by IntPref(prefs, "max_objects_in_get", 100)
    val loggingLevel by StringPref(prefs, "logging")

    // Restricted endpoints are only listed when some signed-in user allows them.
    val visibleConfigurator: Configurator
        get() {
            // With endpoints A (restricted) and B and no qualifying user, only B remains.
            val config = internalConfigData
            val showRestricted = hasBiometricUsers()
            return config.copy(
                endpoints = config.endpoints
                    .filterNot { it.isRestricted && !showRestricted }
            )
        }

    // Falls back to the bundled config.json when no stored endpoint is found.
    val activeEndpoint: Endpoint
        get() {
            findSelectedEndpoint()?.let { return it }
            // The asset is read on every miss. An empty reader yields null, which leaves the
            // stored configurator unchanged, and the final lookup then throws through error().
            val adapter = moshi.get().adapter(Configurator::class.java)
            val stream = AppContext.get().assets.open("config.json")
            val conf = JsonReader.of(stream.source().buffer()).use { reader ->
                if (reader.hasNext()) adapter.fromJson(reader) else null
            }
            if (conf != null) {
                // Saving the parsed asset lets later calls find an endpoint without reopening it.
                internalConfigData = conf
            }
            return findSelectedEndpoint() ?: error("No endpoints exist")
        }

    /**
     * An exact name match on backend wins. Otherwise the first endpoint is used, so the result is
     * null only when the list is empty.
     */
    fun findSelectedEndpoint(): Endpoint? =
        internalConfigData.endpoints.find { it.name == backend }
            ?: internalConfigData.endpoints.firstOrNull()

    fun getSession(userId: UserId): UserSettings {
        return sessionsByUser.getOrPut(userId) {
            UserSettings(context, moshi.get(), userId)
        }
    }

    /**
     * An empty raw id is the signed-out marker that removeUser writes.
     */
    val currentUserOrNull: UserId?
        get() = if (currentUser.rawValue.isEmpty()) null else currentUser

    /**
     * The current user for error reports: its id and display name.
     */
    fun userContext(): User = User().apply {
        id = currentUserOrNull?.rawValue
        username = currentUserOrNull?.let { getSession(it).displayName }
    }

    /**
     * Keys come from allUsers, and sessions are created for any user not yet loaded.
     */
    fun getUserSettingsMap(): Map<UserId, String> {
        return allUsers.associateWith { user ->
            getSession(user).displayName
        }
    }

    fun isDarkModeEnabled(): Boolean {
        // SYSTEM masks uiMode with UI_MODE_NIGHT_MASK and compares it to UI_MODE_NIGHT_YES, so it
        // follows the device night setting at the moment of the call.
        val uiMode = when (darkMode) {
            DarkMode.SYSTEM -> (context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            DarkMode.ON -> true
            DarkMode.OFF -> false
        }

        return uiMode
    }

    /**
     * Visits stored users in order, creating their sessions, and stops at the first whose session
     * has the flag set.
     */
    fun hasBiometricUsers(): Boolean =
        allUsers.any { user ->
            getSession(user).isSyredorEmployee
        }

    fun buildUserUrl(
        userId: UserId,
        ignoreRemember: Boolean = false,
        aggressive: Boolean = true
    ): String {
        // With remembering on or ignoreRemember set, it uses the page URL saved in the user's
        // session (empty if none), rewritten for the active endpoint when aggressive is true.
        // Otherwise it appends the user's raw id as the u query parameter to the endpoint's app
        // URL.
        return if (isRememberPageEnabled || ignoreRemember) {
            val url = getSession(userId).accountSession.getString("url", null).orEmpty()
            if (aggressive) Endpoint.convertUrl(url, activeEndpoint) else url
        } else {
            activeEndpoint.appUrl +
                    "?u=${getSession(userId).userId.rawValue}"
        }
    }

    fun removeUser(userId: UserId) {
        // Drops the id from the set, then clears that user's stored session. Resetting currentUser
        // to an empty id makes currentUserOrNull return null.
        allUsers = allUsers.minus(userId)
        getSession(userId).accountSession.edit {
            clear()
        }
        if (userId == currentUser) {
            currentUser = UserId("")
        }
    }
}
