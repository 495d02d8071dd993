/*
 * Maps the three dark mode settings to and from their stored strings.
 */
package com.syredor.app.data.domain.models

enum class DarkMode(private val value: String) {
    SYSTEM("system"),
    ON("on"),
    OFF("off");

    companion object {
        /**
         * Unknown text, such as "dark", falls back to SYSTEM.
         */
        fun fromString(value: String) = values().find { it.value == value } ?: SYSTEM
        fun toString(value: DarkMode) = value.value
    }
}
