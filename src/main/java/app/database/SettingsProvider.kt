/*
 * Names Room's InvalidationTracker in the app.database package by type alias.
 */
package app.database

typealias SettingsProvider = androidx.room.InvalidationTracker
