/*
 * Per-user settings store backed by a private SharedPreferences file named after the user id,
 * which keeps each user's values apart. Each setting is a property delegated to a preference
 * wrapper under a fixed key. Mailbox and user ids are converted to and from their raw strings, and
 * contact data is serialized as JSON through Moshi adapters. The constructor writes the given user
 * id at once, so it is stored from the first use.
 */
package app.settings

import android.content.Context
import app.delegates.StringPref
import app.json.TypeUtils
import app.messaging.JsonPrefDelegate
import app.prefs.BooleanPref
import com.syredor.app.data.domain.models.SessionAccount
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.MailboxId
import com.squareup.moshi.Moshi

class UserSettings(context: Context, moshi: Moshi, userId: UserId) {

    val prefs = context.getSharedPreferences(
        "user_settings_${userId.rawValue}", Context.MODE_PRIVATE
    )

    val accountSession = AccountPreferences(context, userId)

    private val userIdPref =
        JsonPrefDelegate(prefs, "userId", { value: String -> UserId(value) }, { id: UserId -> id.rawValue })

    var userId: UserId by userIdPref

    /**
     * Written during construction, once userIdPref above is initialized, so a new session's
     * userId is readable at once.
     */
    init {
        this.userId = userId
    }

    private val emailAddressPref = StringPref(prefs, "address")
    var emailAddress: String by emailAddressPref

    private val displayNamePref = StringPref(prefs, "displayName", "")
    var displayNameInternal: String by displayNamePref
    /**
     * Falls back to the email address when the stored name is empty or only whitespace, so a
     * stored "  " yields emailAddress.
     */
    val displayName: String
        get() = when {
            displayNameInternal.isNotBlank() -> displayNameInternal
            else -> emailAddress
        }

    private val passwordStrengthPref = BooleanPref(prefs, "zxcvbn", false)
    var isSyredorEmployee: Boolean by passwordStrengthPref

    private val inboxMailboxIdPref =
        JsonPrefDelegate(prefs, "inboxMailboxId", { value: String -> MailboxId(value) }, { id: MailboxId -> id.rawValue })
    var inboxMailboxId: MailboxId by inboxMailboxIdPref

    private val archiveMailboxIdPref =
        JsonPrefDelegate(prefs, "archiveMailboxId", { value: String -> MailboxId(value) }, { id: MailboxId -> id.rawValue })
    var archiveMailboxId: MailboxId by archiveMailboxIdPref

    private val spamMailboxIdPref =
        JsonPrefDelegate(prefs, "spamMailboxId", { value: String -> MailboxId(value) }, { id: MailboxId -> id.rawValue })
    var spamMailboxId: MailboxId by spamMailboxIdPref

    private val trashMailboxIdPref =
        JsonPrefDelegate(prefs, "trashMailboxId", { value: String -> MailboxId(value) }, { id: MailboxId -> id.rawValue })
    var trashMailboxId: MailboxId by trashMailboxIdPref

    /**
     * True only with authenticated credentials and all four mailbox ids non-empty. The && chain
     * stops at the first failing check, so an unauthenticated session never reads the mailbox
     * preferences.
     */
    fun isMailboxConfigured(): Boolean =
        accountSession.credentials is Credentials.Authenticated &&
                archiveMailboxId.rawValue.isNotEmpty() &&
                inboxMailboxId.rawValue.isNotEmpty() &&
                spamMailboxId.rawValue.isNotEmpty() &&
                trashMailboxId.rawValue.isNotEmpty()

    private val notificationPrivatePref = BooleanPref(prefs, "notification_private", false)
    /**
     * Declared val, so this class offers no setter for the notification_private key.
     */
    val notificationPrivate: Boolean by notificationPrivatePref

    private val notificationAction1Pref = StringPref(prefs, "notification_action_1", "")
    var notificationAction1: String by notificationAction1Pref

    private val notificationAction2Pref = StringPref(prefs, "notification_action_2", "")
    var notificationAction2: String by notificationAction2Pref

    private val notificationAction3Pref = StringPref(prefs, "notification_action_3", "")
    var notificationAction3: String by notificationAction3Pref

    /**
     * The list type is built with parameterizedType because List<SessionAccount> cannot be named
     * as a runtime Class. An empty list is the default.
     */
    private val contactAccountsPref =
        JsonPrefDelegate(
            prefs,
            moshi.adapter<List<SessionAccount>>(TypeUtils.parameterizedType(List::class.java, SessionAccount::class.java)),
            "contact_accounts",
            emptyList<SessionAccount>()
        )
    var contactAccounts: List<SessionAccount> by contactAccountsPref

    /**
     * Maps each AccountId to a String sync state and defaults to an empty map. The adapter is
     * given both the key type and the value type so it can serialize the map.
     */
    private val contactSyncStatePref =
        JsonPrefDelegate(
            prefs,
            moshi.adapter<Map<AccountId, String>>(
                TypeUtils.parameterizedType(Map::class.java, AccountId::class.java, String::class.java)
            ),
            "contact_sync_state",
            emptyMap<AccountId, String>()
        )
    var contactSyncState: Map<AccountId, String> by contactSyncStatePref

}
