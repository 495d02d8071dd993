package jobs

/**
 * Ids of the notification-action jobs: each job takes the next one, so a pending job is never
 * replaced; after Int.MAX_VALUE it starts again at 10.
 */
object JobIds {
    @JvmStatic
    var nextId = 10
}
