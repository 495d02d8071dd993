package app.messaging

import android.content.SharedPreferences
import app.di.ApplicationHolder
import app.notification.GetNotificationIdUseCase
import app.notification.NotificationPendingIntentFactory
import app.notification.PushNotificationFactory
import app.settings.AppSettings
import injection.Provider
import com.squareup.moshi.JsonAdapter
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value kept in SharedPreferences as a string under [key]: either JSON through a Moshi adapter
 * (absent reads as the default) or through a parse/format pair (absent reads as parse("")).
 */
class JsonPrefDelegate<T> private constructor(
    private val prefs: SharedPreferences,
    private val key: String,
    private val parse: (String) -> T,
    private val format: (T) -> String,
    private val absent: () -> T,
) : ReadWriteProperty<Any?, T> {

    constructor(prefs: SharedPreferences, adapter: JsonAdapter<T>, key: String, default: T) :
        this(prefs, key, { adapter.fromJson(it) as T }, { adapter.toJson(it) }, { default })

    constructor(prefs: SharedPreferences, key: String, parse: (String) -> T, format: (T) -> String) :
        this(prefs, key, parse, format, { parse("") })

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        prefs.getString(key, null)?.let(parse) ?: absent()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        prefs.edit().putString(key, format(value)).apply()
    }

    companion object {
        /**
         * The graph's provider of the push notification builder (index 8): settings, notification
         * ids and the notification intents.
         */
        operator fun invoke(
            index: Int,
            appHolder: ApplicationHolder,
            preferences: Provider,
            notificationId: Provider,
            pendingIntents: Provider,
        ): Provider = object : Provider {
            override fun get(): Any = PushNotificationFactory(
                appHolder.app,
                preferences.get() as AppSettings,
                notificationId.get() as GetNotificationIdUseCase,
                pendingIntents.get() as NotificationPendingIntentFactory,
            )
        }
    }
}
