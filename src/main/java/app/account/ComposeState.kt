package app.account

/** Where a compose started from a share or mailto link stands: NONE, WAITING for the page, ACTIVE. */
enum class ComposeState {
    NONE,
    WAITING,
    ACTIVE,
}
