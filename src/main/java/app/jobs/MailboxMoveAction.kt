/*
 * Turns an integer selector into one of five JMAP operations on a single email. It matches the
 * (UserId, EmailId, Array<MailboxId>) shape that JmapCallJob invokes. Every branch casts the
 * receiver to AccountRepository and requires the user's credentials to be authenticated before
 * calling the repository's JMAP API. Selectors 0, 1 and 3 target mailboxes from the user's stored
 * session. Selector 2 pins the email, and any other value marks it read.
 */
package app.jobs

import app.account.AccountRepository
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.core.authenticatedOrException
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailboxId

// <class name="app.jobs.MailboxMoveAction">
class MailboxMoveAction(
	private val receiver: Any,
	private val selector: Int,
) : (UserId, EmailId, Array<MailboxId>) -> Unit {
	override fun invoke(userId: UserId, emailId: EmailId, mailboxIds: Array<MailboxId>) {
		when (this.selector) {
			0 -> {
				val repo = this.receiver as AccountRepository
				val preferences = repo.preferences
				// With more than one mailbox id, every listed mailbox except the inbox is passed
				// to moveMailboxes. With one or none, the email goes to the session's archive
				// mailbox instead.
				if (mailboxIds.size > 1) {
					val inboxMailboxId = preferences.getSession(userId).inboxMailboxId
					// Example: ids [inbox, A, B, B] filter to [A, B, B], and associateWith then
					// collapses the duplicates to {A: true, B: true}. If the inbox is absent,
					// every id passes.
					val remainingMailboxIds = mailboxIds.filter { it != inboxMailboxId }
					val mailboxIdsToClear = remainingMailboxIds.associateWith { true }
					repo.jmapApi.moveMailboxes(
						mailboxIdsToClear,
						repo.getCredentials(userId).authenticatedOrException(),
						emailId
					)
				} else {
					repo.jmapApi.moveMessageAll(
						preferences.getSession(userId).archiveMailboxId,
						repo.getCredentials(userId).authenticatedOrException(),
						emailId
					)
				}
			}
			// Sends the email to the session's trash mailbox; the mailboxIds argument is ignored
			// here.
			1 -> {
				val repo = this.receiver as AccountRepository
				repo.jmapApi.moveMessageAll(
					repo.preferences.getSession(userId).trashMailboxId,
					repo.getCredentials(userId).authenticatedOrException(),
					emailId
				)
			}
			2 -> {
				val repo = this.receiver as AccountRepository
				repo.jmapApi.pinMessage(
					repo.getCredentials(userId).authenticatedOrException(),
					emailId
				)
			}
			// Same call as trash, but the target is the session's spam mailbox.
			3 -> {
				val repo = this.receiver as AccountRepository
				repo.jmapApi.moveMessageAll(
					repo.preferences.getSession(userId).spamMailboxId,
					repo.getCredentials(userId).authenticatedOrException(),
					emailId
				)
			}
			else -> {
				// Catches every selector outside 0 to 3, negatives included, so an unexpected
				// selector marks the message read.
				val repo = this.receiver as AccountRepository
				repo.jmapApi.markMessageRead(
					repo.getCredentials(userId).authenticatedOrException(),
					emailId
				)
			}
		}
	}
}
// </class>
