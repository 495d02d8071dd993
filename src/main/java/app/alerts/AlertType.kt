package app.alerts

/**
 * Kinds of push alerts, each posted on its own per-user channel "<userId>.<channelId>".
 */
enum class AlertType(
    val channelId: String,
    val channelName: String,
    val channelDescription: String,
) {
    EMAIL("default", "Email", "New email"),
    CALENDAR("calendar", "Calendar", "Calendar event reminders"),
    ENCRYPTED("default", "Email", "New email"),
}
