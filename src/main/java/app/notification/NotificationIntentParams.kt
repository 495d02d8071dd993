package app.notification

/**
 * What a notification action's PendingIntent is built from.
 */
sealed interface NotificationIntentParams
