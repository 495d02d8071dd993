/*
 * Lists the JMAP methods this client sends or parses, each carrying its wire name both as
 * methodName and as its Moshi @Json name.
 */
package com.syredor.jmap.api

import com.squareup.moshi.Json

enum class JmapMethod(val methodName: String) {
    @Json(name = "UserPreferences/get") GET_USER_PREFERENCES("UserPreferences/get"),
    @Json(name = "Mailbox/get") GET_MAILBOX("Mailbox/get"),
    @Json(name = "Email/get") GET_EMAIL("Email/get"),
    @Json(name = "Email/changes") CHANGES_EMAIL("Email/changes"),
    @Json(name = "Email/set") SET_EMAIL("Email/set"),
    @Json(name = "PushSubscription/registerDevice") PUSH_REGISTER_DEVICE("PushSubscription/registerDevice"),
    @Json(name = "Mailbox/query") QUERY_MAILBOX("Mailbox/query"),
    @Json(name = "Contact/get") GET_CONTACTS("Contact/get"),
    @Json(name = "Contact/changes") CHANGES_CONTACTS("Contact/changes"),
    @Json(name = "error") ERROR("error");

    companion object {
        /**
         * Scans all entries for an exact, case-sensitive match. An unmatched name throws
         * IllegalArgumentException, which aborts JmapInvocationAdapter.fromJson for the whole
         * invocation.
         */
        fun valueOfName(methodName: String): JmapMethod = values()
                .firstOrNull { it.methodName == methodName }
                ?: throw IllegalArgumentException("Cannot find JmapApiMethodName with name ".plus(methodName))
    }
}
