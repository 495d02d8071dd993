/*
 * Holds whether notifications are private and which actions they offer. Its enums parse action
 * names case-insensitively and return null for unknown input.
 */
package com.syredor.app.data.domain

import java.util.Locale

data class NotificationSettings(
    val `private`: Boolean,
    val actions: List<EmailAction>,
) {
    enum class EmailAction {
        DELETE, PIN, ARCHIVE, SPAM, MARK_READ, SKIP, REPLY;

        companion object {
            fun valueOfOrNull(stringValue: String) : EmailAction? {
                try {
                    // "READ" is accepted as an alias for MARK_READ
                    return when (val temporaryStringValue = stringValue.uppercase(Locale.US)) {
                        "READ" -> MARK_READ
                        else -> valueOf(temporaryStringValue)
                    }
                } catch (e: IllegalArgumentException) {
                    return null
                }
            }
        }
    }

    enum class CalendarAction {
        NAVIGATE;

        companion object {
            fun valueOfOrNull(stringValue: String): CalendarAction? {
                return try {
                    valueOf(stringValue.uppercase(Locale.US))
                } catch (@Suppress("SwallowedException") e: IllegalArgumentException) {
                    null
                }
            }
        }
    }

    companion object {
        /**
         * The actions are stored as name strings, so each entry parses back through
         * EmailAction.valueOfOrNull.
         */
        val DEFAULT_ACTIONS = listOf(EmailAction.REPLY.name, EmailAction.ARCHIVE.name, EmailAction.DELETE.name)
        const val DEFAULT_PRIVATE = false
    }
}
