/*
 * Holds the signed-in user's session as an app-side model that Moshi can serialise through a
 * generated adapter, and builds it from a server SessionObject. fromSessionObject selects the
 * primary mail account as the default account id and converts every server account into a
 * SessionAccount. It copies the user, token, signing and endpoint fields across unchanged.
 */
package com.syredor.app.data.domain.models

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Capabilities
import com.syredor.jmap.models.core.JmapCapabilities
import com.syredor.jmap.models.core.SessionObject
import com.syredor.jmap.models.core.UserId
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Session(
    val userId: UserId,
    val accountId: AccountId,
    val accounts: List<SessionAccount>,
    val isStaff: Boolean,
    val signingId: String,
    val signingKey: String,
    val accessToken: String,
    val apiUrl: String,
    val username: String,
    val jmapCapabilities: JmapCapabilities?,
) {
    companion object {
        fun fromSessionObject(so: SessionObject): Session {
            // Without a primary mail account there is no default account, so building the session
            // fails at once with IllegalStateException.
            val mailId = so.primaryAccounts[Capabilities.FMMail.key] as AccountId?
            if (mailId == null) {
                throw IllegalStateException("Session doesn't have primary mail account")
            }

            // hasContacts is true only when the account's capabilities include the contacts
            // capability key.
            val accounts = so.accounts.map {
                SessionAccount(
                    AccountId(it.key),
                    it.value.isPersonal,
                    it.value.isReadOnly,
                    it.value.accountCapabilities.containsKey(Capabilities.FMContacts.key)
                )
            }

            return Session(
                so.userId,
                mailId,
                accounts,
                so.isStaff,
                so.signingId,
                so.signingKey,
                so.accessToken,
                so.apiUrl,
                so.username,
                so.getJmapCapabilities()
            )
        }
    }
}
