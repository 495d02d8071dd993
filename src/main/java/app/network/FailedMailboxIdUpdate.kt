/*
 * Wraps one UserId in a ServiceLocator subtype; equality compares only that id.
 */
package app.network

import app.core.ServiceLocator
import com.syredor.jmap.models.core.UserId

data class FailedMailboxIdUpdate(val user: UserId) : ServiceLocator()
