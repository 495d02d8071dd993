/*
 * Wraps a user's preference data in a single immutable value.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.core.UserPreferencesData

data class Preferences(val userPrefs: UserPreferencesData)
