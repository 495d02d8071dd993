/*
 * Wraps one deferred piece of work as a no-argument function, so WebAppInterface can hand it to
 * runSafely and have it run there. A constructor fixes kind and fills three untyped slots, and
 * invoke casts those slots to the types its branch expects, so a mismatched slot fails with
 * ClassCastException only when the action runs. Kind 0 decodes a JSON preference sent by the page
 * and stores it in a per-user SharedPreferences file. Kind 2 opens a URL in a Custom Tab whose
 * toolbar uses the app accent colour.
 */
package app.bridge

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import app.network.AppLogger
import app.webview3.BrowserWebViewClient
import com.syredor.app.R
import com.syredor.app.ui.webview.javascript.SetUserPreference
import com.syredor.jmap.models.core.UserId
import com.squareup.moshi.Moshi
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import util.Extensions

/**
 * Deferred call whose work is chosen by [kind]; what [target], [value] and [extra]
 * hold depends on that kind.
 */
class ThunkAction : () -> Any? {
    /**
     * Selects the branch of invoke. Only 0 and 2 are handled, and any other value is accepted here
     * but throws IllegalArgumentException when invoked.
     */
    @JvmField
    val kind: Int

    /**
     * Holds a Context in both handled kinds.
     */
    @JvmField
    val extra: Any?

    @JvmField
    val target: Any?

    @JvmField
    val value: Any?

    constructor(context: Context?, client: BrowserWebViewClient?, url: String?) {
        // Kind 2 keeps the Context in extra, the client in target and the URL in value, which is
        // where the kind-2 branch reads them.
        kind = 2
        extra = context
        target = client
        value = url
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val webAppInterface = target as WebAppInterface
                val data = value as String
                val context = extra as Context
                AppLogger.logInfo(Extensions.logTag(webAppInterface), "JS setPreference() -> $data")
                // With Any as the value type, Moshi decodes JSON numbers as Double, which is why
                // the Double case below exists.
                val preference = (webAppInterface.moshi.get() as Moshi)
                    .adapter<SetUserPreference<Any>>(typeOf<SetUserPreference<Any>>().javaType)
                    .fromJson(data)
                // A JSON literal null decodes to null and fails here with
                // IllegalArgumentException.
                require(preference != null)
                val key = preference.key
                val userId = UserId(preference.userId)
                // Each user gets its own preferences file named from the raw user id, so the same
                // key under different users never collides.
                val sharedPreferences = context.getSharedPreferences("user_settings_" + userId.rawValue, Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                when (val newValue = preference.value) {
                    is String -> editor.putString(key, newValue)
                    is Boolean -> editor.putBoolean(key, newValue)
                    is Int -> editor.putInt(key, newValue)
                    is Long -> editor.putLong(key, newValue)
                    is Float -> editor.putFloat(key, newValue)
                    is Double -> when {
                        // A whole Double that fits in Int is stored as Int. For example, 3.0
                        // becomes putInt 3, and 5e10 is whole but too large, so it falls to
                        // putLong 50000000000.
                        newValue % 1.0 == 0.0 && newValue >= Int.MIN_VALUE && newValue <= Int.MAX_VALUE -> editor.putInt(key, newValue.toInt())
                        // Whole values outside the Int range are stored as Long. A fractional
                        // value such as 2.5 goes to putFloat as 2.5f.
                        newValue % 1.0 == 0.0 -> editor.putLong(key, newValue.toLong())
                        else -> editor.putFloat(key, newValue.toFloat())
                    }
                    else -> throw IllegalArgumentException("[setUserPreference] Unsupported type for value passed in data: $data")
                }
                // commit writes synchronously on the calling thread, and its boolean result is
                // ignored.
                editor.commit()
                Unit
            }
            2 -> {
                val context = extra as Context
                val client = target as BrowserWebViewClient
                val url = value as String
                val color = context.getColor(R.color.accent_colour)
                // The Custom Tabs library builds the VIEW intent: the session (when one was
                // created), the toolbar colour at full opacity, the title and instant apps.
                val toolbarColor = color or 0xff000000.toInt()
                val builder = client.customTabsSession?.let { CustomTabsIntent.Builder(it) } ?: CustomTabsIntent.Builder()
                builder.setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(toolbarColor).build())
                builder.setShowTitle(true)
                builder.setInstantAppsEnabled(true)
                builder.build().launchUrl(context, Uri.parse(url))
                Unit
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
    constructor(target: Any?, value: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.value = value
        this.extra = extra
    }

    /**
     * Takes extra before value, unlike the constructor above. A String third argument picks this
     * overload as the more specific one and lands in value, while the other constructor stores its
     * third argument in extra.
     */
    constructor(target: Any?, extra: Any?, value: String?, kind: Int) {
        this.kind = kind
        this.target = target
        this.extra = extra
        this.value = value
    }
}
