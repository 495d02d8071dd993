/*
 * Names the user and the API URL whose cookies are filtered.
 */
package app.push.cache

import com.syredor.jmap.models.core.UserId

data class MigrateSessionUseCaseParams(
    val userId: UserId,
    val apiUrl: String,
)
