package app.network

import app.core.ServiceLocator

/**
 * A push without a message id or "aps" entry.
 */
object InvalidPushPayload : ServiceLocator()
