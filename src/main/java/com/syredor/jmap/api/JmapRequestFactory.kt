/*
 * Builds the JMAP Request batches this client sends, each from one or two Invocations of get,
 * query, changes or set methods. Most builders wrap a single invocation without setting a client
 * id. The sorted-mailbox builder chains two: the second reads the ids returned by the first
 * through a back-reference keyed by the first call's client id. The set builders express email
 * updates as patch maps keyed by email id, whose keys are JMAP property paths such as the seen
 * keyword.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.contacts.ContactId
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailboxId

/**
 * The private constructor means nothing can instantiate this class; callers reach every builder
 * through the companion.
 */
class JmapRequestFactory private constructor() {

    companion object {

        /**
         * This is the client id of the mailbox query. The following get must name the same value
         * in resultOf, or the back-reference cannot resolve.
         */
        private const val CLIENT_ID = "0"
        private const val KEYWORDS = "keywords/"
        /**
         * The backslash stops Kotlin templating, so the key is the literal keyword path with a
         * dollar sign; "$KEYWORDS_SEEN" later yields that same string.
         */
        private const val KEYWORDS_SEEN = "keywords/\$seen"
        private const val KEYWORDS_FLAGGED = "keywords/\$flagged"
        private const val PROP_MAILBOX_IDS = "mailboxIds"

        /**
         * Sends Email/get for exactly the given ids; an empty list asks for no email records.
         */
        fun createEmailChangesApiCall(accountId: AccountId, emailIds: List<EmailId>): Request {
            val arguments = GetArgumentsIdList(
                    accountId,
                    ids = emailIds)
            val payload = Invocation(
                    name = JmapMethod.GET_EMAIL,
                    arguments = arguments
            )

            return Request(
                    methodCalls = listOf(payload)
            )
        }

        /**
         * The empty id list makes Email/get return no records, while the response still carries
         * the account's current state under JMAP get rules.
         */
        fun createEmailStateApiCall(accountId: AccountId): Request {
            val arguments = GetArgumentsIdList(
                    accountId,
                    ids = listOf())
            val payload = Invocation(
                    name = JmapMethod.GET_EMAIL,
                    arguments = arguments
            )

            return Request(
                    methodCalls = listOf(payload)
            )
        }

        /**
         * Sends the same Contact/get as the overload below, but builds it from GetArguments, which
         * takes no id list.
         */
        fun createContactsApiCall(accountId: AccountId): Request {
            val arguments = GetArguments(accountId)
            val payload = Invocation(
                    name = JmapMethod.GET_CONTACTS,
                    arguments = arguments
            )

            return Request(
                    methodCalls = listOf(payload)
            )
        }

        /**
         * Contact ids are passed through the ids parameter of GetArgumentsIdList.
         */
        fun createContactsApiCall(accountId: AccountId, contactIds: List<ContactId>): Request {
            val arguments = GetArgumentsIdList(
                    accountId,
                    ids = contactIds
            )
            val payload = Invocation(
                    name = JmapMethod.GET_CONTACTS,
                    arguments = arguments
            )

            return Request(
                    methodCalls = listOf(payload)
            )
        }

        /**
         * A plain Mailbox/get without sorting; createSortedMailboxesApiCall gives the ordered
         * variant.
         */
        fun createMailboxesApiCall(accountId: AccountId): Request {
            val arguments = GetArguments(accountId)
            val payload = Invocation(
                    name = JmapMethod.GET_MAILBOX,
                    arguments = arguments
            )

            return Request(
                    methodCalls = listOf(payload)
            )
        }

        /**
         * Requests the user preferences of the given account.
         */
        fun createPreferencesApiCall(accountId: AccountId): Request {
            val arguments = GetArguments(accountId)
            val payload = Invocation(
                    name = JmapMethod.GET_USER_PREFERENCES,
                    arguments = arguments
            )

            return Request(
                    methodCalls = listOf(payload)
            )
        }

        /**
         * The two calls in one batch run in order. Mailbox/query sorts by sortOrder and breaks
         * ties by name, so two mailboxes with sortOrder 1 come back alphabetically; it also
         * applies the Role and HasAnyRole filter conditions.
         */
        fun createSortedMailboxesApiCall(accountId: AccountId): Request {
            val mailboxQueryPayload = Invocation(
                    name = JmapMethod.QUERY_MAILBOX,
                    arguments = GetArgumentsQuery(
                            accountId = accountId,
                            sort = listOf(Property("sortOrder"), Property("name")),
                            filter = Filter(conditions = listOf(
                                    Role(), HasAnyRole()
                            ))
                    ),
                    clientId = CLIENT_ID
            )

            // The ids come from the query's response at path /ids and are resolved by the server.
            // Client id "1" tells this response apart from the query's "0". Under JMAP, null
            // properties asks for all properties.
            val mailboxGetPayload = Invocation(
                    name = JmapMethod.GET_MAILBOX,
                    arguments = GetArgumentsReferenceIds(
                            accountId = accountId,
                            referenceIds = GetReferenceIds(
                                    resultOf = CLIENT_ID, // the value is the clientId of the request
                                    name = JmapMethod.QUERY_MAILBOX, // what we are querying
                                    path = "/ids"   // since this is the response of 'Mailbox/query', we query for 'ids'
                            ),
                            properties = null
                    ),
                    clientId = "1"
            )

            // Order matters here: the query must come before the get that references its result.
            return Request(
                    methodCalls = listOf(mailboxQueryPayload, mailboxGetPayload)
            )
        }

        /**
         * The state should be one the server returned earlier; JMAP answers an unknown state with
         * cannotCalculateChanges.
         */
        fun createContactChangesApiCall(accountId: AccountId, state: String): Request {
            val arguments = ChangesArguments(
                    accountId,
                    sinceState = state)
            val payload = Invocation(
                    name = JmapMethod.CHANGES_CONTACTS,
                    arguments = arguments
            )

            return Request(
                    methodCalls = listOf(payload)
            )
        }

        /**
         * Replaces the email's whole mailboxIds set with newMailboxes and marks it seen in one
         * patch; for example, {inbox: true} leaves the email only in inbox.
         */
        fun createMoveMailboxesApiCall(newMailboxes: Map<MailboxId, Boolean>,
                                       accountId: AccountId,
                                       emailId: EmailId): Request {
            val arguments = SetArguments(
                accountId = accountId,
                update = mapOf(
                    emailId to mapOf(
                        "$KEYWORDS_SEEN" to true,
                        PROP_MAILBOX_IDS to newMailboxes
                    )
                )
            )
            val payload = Invocation(
                name = JmapMethod.SET_EMAIL,
                arguments = arguments
            )

        return Request(methodCalls = listOf(payload))
    }

        /**
         * Builds a single-entry mailboxIds map from toMailBox.rawValue, so after the update the
         * email sits in exactly that mailbox and is marked seen.
         */
        fun createMoveEmailApiCall(toMailBox: MailboxId,
                                   accountId: AccountId,
                                   emailId: EmailId): Request {
            val arguments = SetArguments(
                accountId = accountId,
                update = mapOf(
                    emailId to mapOf(
                        "$KEYWORDS_SEEN" to true,
                        PROP_MAILBOX_IDS to mapOf(
                            toMailBox.rawValue to true
                        )
                    )
                )
            )

            val payload = Invocation(
                name = JmapMethod.SET_EMAIL,
                arguments = arguments
            )

            return Request(
                methodCalls = listOf(payload)
            )
        }

        /**
         * Patches only the seen keyword, so mailboxes and other keywords stay unchanged under JMAP
         * patch rules.
         */
        fun createMarkEmailReadApiCall(accountId: AccountId, emailId: EmailId): Request {
            val arguments = SetArguments(
                accountId = accountId,
                update = mapOf(
                    emailId to mapOf(
                        "$KEYWORDS_SEEN" to true
                    )
                )
            )
            val payload = Invocation(
                name = JmapMethod.SET_EMAIL,
                arguments = arguments
            )

            return Request(methodCalls = listOf(payload))
        }

        /**
         * Sets the flagged keyword using the same patch form as marking read; no builder here
         * clears it.
         */
        fun createPinEmailApiCall(accountId: AccountId, emailId: EmailId): Request {
            val arguments = SetArguments(
                    accountId = accountId,
                    update = mapOf(
                            emailId to mapOf(
                                    "$KEYWORDS_FLAGGED" to true
                            )
                    )
            )
            val payload = Invocation(
                name = JmapMethod.SET_EMAIL,
                arguments = arguments
            )

            return Request(methodCalls = listOf(payload))
        }
    }
}
