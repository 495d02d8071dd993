/*
 * User id, plus a remove flag that defaults to true and a limit that defaults to 0.
 */
package app.push.cache

import com.syredor.jmap.models.core.UserId

data class RetrieveNotificationDataUseCaseParams(
    val userId: UserId,
    val remove: Boolean = true,
    val limit: Int = 0,
)
