/*
 * Decodes a push "alert" object into an EmailAlert or CalendarAlert. The whole JSON value is first
 * read into a map, and the nested "@type" under "alert" picks the target type. The nested object
 * is then written back to a JSON string with the map adapter and parsed again by the Email or
 * Event adapter that Moshi supplies. The top-level "userId" is paired with the result. Encoding is
 * not supported.
 */
package com.syredor.app.data.domain.notifications

import com.syredor.jmap.models.core.UserId
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson

/**
 * Class whose responsibility is to deserialise the "alert" field. We use the nested field "@type"
 * to determine which class the alert belongs to.
 */
class PushNotificationAlertAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        mapAdapter: JsonAdapter<MutableMap<String, Any>>,
        emailAdapter: JsonAdapter<Email>,
        eventAdapter: JsonAdapter<Event>,
    ): PushNotificationAlert {
        var parsedAlert: Any? = null
        // The cast assumes the top-level value is a JSON object. An array or scalar fails here
        // with ClassCastException.
        val jsonMap = jsonReader.readJsonValue() as Map<String, Any>
        val alertType = retrieveAlertType(jsonMap)
        val alertJsonString = createAlertJsonString(jsonMap, mapAdapter)
        when (alertType) {
            AlertType.EmailDelivery -> parsedAlert = emailAdapter.fromJson(alertJsonString)
            AlertType.CalendarAlert -> parsedAlert = eventAdapter.fromJson(alertJsonString)
        }
        // userId is read from the top level, beside "alert" and not inside it, and must be a
        // string.
        val userId = UserId(jsonMap[KEY_USER_ID] as String)
        return when (parsedAlert) {
            is Email -> PushNotificationAlert.EmailAlert(userId, parsedAlert)
            is Event -> PushNotificationAlert.CalendarAlert(userId, parsedAlert)
            else -> throw UnsupportedOperationException("Type: $alertType could not be parsed")
        }
    }

    @ToJson
    fun toJson(ignored: PushNotificationAlert): String = throw UnsupportedOperationException()

    private fun retrieveAlertType(jsonMap: Map<String, Any>): AlertType {
        val innerMap = jsonMap[KEY_ALERT] as Map<String, Any>
        val typeName = innerMap[KEY_TYPE] as String
        // valueOf is case-sensitive. Any name other than the two entries below, such as
        // "emailDelivery", throws IllegalArgumentException.
        return AlertType.valueOf(typeName)
    }

    private fun createAlertJsonString(
        jsonMap: Map<String, Any>,
        mapAdapter: JsonAdapter<MutableMap<String, Any>>,
    ): String {
        val innerMap = jsonMap[KEY_ALERT] as MutableMap<String, Any>
        return mapAdapter.toJson(innerMap)
    }

    // Use to infer which object to deserialise PushNotificationAlert.alert into
    enum class AlertType {
        EmailDelivery,
        CalendarAlert,
    }

    companion object {
        private const val KEY_ALERT = "alert"
        private const val KEY_TYPE = """@type"""
        private const val KEY_USER_ID = "userId"
    }
}
