package jsbridge

/** The arguments of the page's goMailbox action: a mailbox role. */
typealias GoMailboxArgs = app.bridge.RoleArgs
