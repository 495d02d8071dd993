/*
 * Carries the push notification that CacheNotificationAction inspects and caches.
 */
package app.push.cache

import com.syredor.app.data.domain.notifications.PushNotification

data class CacheNotificationDataUseCaseParams(
    val notification: PushNotification,
)
