/*
 * Syncs JMAP contacts into the Android contacts provider for one system account. syncContacts maps
 * the system account back to a user through AccountFinder. For each of that user's contact
 * accounts it calls fetchContacts, which returns the full list or the changes since a saved state,
 * then writeContacts, which turns the result into batched provider operations built by dataRows.
 * The saved per-account state in the user's session moves forward only after writing succeeded.
 * Collaborators come from the injected providers by get() and a cast, and the companion holds the
 * read and write contacts permissions.
 */
package app.network

import android.Manifest
import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentProviderOperation
import android.content.SyncResult
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import app.inject.MoshiProvider
import app.settings.AppSettings
import com.syredor.app.data.domain.models.AccountContacts
import com.syredor.app.data.domain.models.SessionAccount
import com.syredor.jmap.api.JmapApiException
import com.syredor.jmap.api.JmapApiService
import com.syredor.jmap.models.contacts.Contact
import com.syredor.jmap.models.contacts.ContactId
import com.syredor.jmap.models.core.Credentials
import java.util.Locale
import injection.Provider as Factory
import util.Extensions

class ContactsPermissionChecker(
    val prefs: MoshiProvider,
    val jmapApiService: MoshiProvider,
    val accountFinder: Factory,
    contactManager: MoshiProvider
) {
    /**
     * Syncs the contacts of the user whose system account this is into the device's contacts: one
     * raw contact per contact of each of the user's contact accounts. A 401 counts as an
     * authentication failure and any other failed call as an I/O failure, so the framework sees a
     * failed sync; the state of an account that failed is kept, so the next sync asks again.
     */
    fun syncContacts(account: Account, provider: ContentProviderClient, syncResult: SyncResult) {
        val settings = prefs.get() as AppSettings
        val finder = accountFinder.get() as AccountFinder
        // Calls findAccount for each user until one returns this account; if no user matches, the
        // sync ends with no stats changed.
        val userId = settings.allUsers.firstOrNull { finder.findAccount(it) == account } ?: return
        val user = settings.getSession(userId)
        // Credentials that are not Authenticated count one auth exception and end the whole sync
        // before any contact account is tried.
        val credentials = user.accountSession.credentials as? Credentials.Authenticated
            ?: return run { syncResult.stats.numAuthExceptions++ }
        // Contact accounts are synced one by one, and a failure in one is logged and counted
        // without stopping the rest.
        for (contactAccount in user.contactAccounts) {
            try {
                // The stored state for this account is null on its first sync, which makes
                // fetchContacts fetch everything.
                val contacts = fetchContacts(settings, credentials, contactAccount, user.contactSyncState[contactAccount.accountId])
                writeContacts(account, contacts, provider, syncResult)
                // Runs only after writeContacts returned, so a failed write keeps the old state
                // and the same changes are fetched again next time.
                contacts.state?.let { user.contactSyncState = user.contactSyncState + (contactAccount.accountId to it) }
            } catch (e: Exception) {
                AppLogger.logError(Extensions.logTag(this), "Contacts sync of ${contactAccount.accountId.rawValue} failed", e)
                // Only a JmapApiException with code 401 counts as an auth failure; every other
                // exception, JMAP or not, counts as I/O.
                if (e is JmapApiException && e.returnCode == 401) syncResult.stats.numAuthExceptions++
                else syncResult.stats.numIoExceptions++
            }
        }
    }

    /**
     * Without a state every contact is new; with one, the changes since it, the created and
     * updated ones fetched at most maxObjectsInGet at a time.
     */
    private fun fetchContacts(settings: AppSettings, credentials: Credentials.Authenticated, contactAccount: SessionAccount,
                              state: String?): AccountContacts {
        val api = jmapApiService.get() as JmapApiService
        val accountId = contactAccount.accountId
        // On a full fetch every contact is passed as new, but writeContacts still looks each one
        // up, so a contact already on the device is updated, not duplicated.
        if (state == null) {
            val all = api.getContacts(credentials, accountId)
            return AccountContacts(accountId, contactAccount.isReadOnly, all.state, all.list, emptyList(), emptyList())
        }
        val created = mutableListOf<ContactId>()
        val updated = mutableListOf<ContactId>()
        val destroyed = mutableListOf<ContactId>()
        var newState: String = state
        // Follows the change feed page by page, each call starting at the previous newState.
        // Example: from s0 a page gives created [a], newState s1, more to come; from s1 it gives
        // updated [b], newState s2, none left; the result holds a, b and s2.
        do {
            val changes = api.getChangedContacts(credentials, accountId, newState)
            created += changes.created
            updated += changes.updated
            destroyed += changes.destroyed
            newState = changes.newState
        } while (changes.hasMoreChanges)
        // distinct drops an id reported as both created and updated; chunking splits the ids into
        // get calls, e.g. 250 ids with maxObjectsInGet 100 make calls of 100, 100 and 50.
        val fetched = (created + updated).distinct().chunked(settings.maxObjectsInGet)
            .flatMap { api.getContacts(credentials, accountId, it).list }
        // A fetched contact whose id was created in this window counts as new, any other as
        // changed; ids the server returns no contact for are in neither list.
        return AccountContacts(accountId, contactAccount.isReadOnly, newState,
            fetched.filter { it.id in created }, fetched.filter { it.id !in created }, destroyed)
    }

    /**
     * The caller-is-sync-adapter flag and account parameters make the provider treat these writes
     * as the sync adapter's own, so a raw contact delete removes the row instead of only marking
     * it deleted.
     */
    private fun syncAdapterUri(uri: Uri, account: Account): Uri = uri.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
        .build()

    /**
     * A raw contact is found by its contact's id (source id) and JMAP account (sync1) under the
     * system account; a new or changed contact gets its data rows written anew.
     */
    private fun writeContacts(account: Account, contacts: AccountContacts, provider: ContentProviderClient, syncResult: SyncResult) {
        val rawContacts = syncAdapterUri(RawContacts.CONTENT_URI, account)
        val data = syncAdapterUri(Data.CONTENT_URI, account)
        val selection = "${RawContacts.ACCOUNT_NAME}=? AND ${RawContacts.ACCOUNT_TYPE}=? AND ${RawContacts.SYNC1}=? AND ${RawContacts.SOURCE_ID}=?"
        fun args(id: ContactId) = arrayOf(account.name, account.type, contacts.accountId.rawValue, id.rawValue)
        val operations = ArrayList<ContentProviderOperation>()
        for (contact in contacts.newContacts + contacts.changedContacts) {
            // The device's contacts provider takes at most 500 operations between yield points.
            if (operations.size > 400) provider.applyBatch(operations).also { operations.clear() }
            // One query per contact; a null cursor or no row gives null, which takes the insert
            // path.
            val rawContactId = provider.query(rawContacts, arrayOf(RawContacts._ID), selection, args(contact.id), null)
                ?.use { if (it.moveToFirst()) it.getLong(0) else null }
            // The flush happens before this point, so a contact's raw contact insert and its data
            // rows always share one batch and this index stays valid.
            val first = operations.size
            if (rawContactId == null) {
                operations += ContentProviderOperation.newInsert(rawContacts)
                    .withValue(RawContacts.ACCOUNT_NAME, account.name).withValue(RawContacts.ACCOUNT_TYPE, account.type)
                    .withValue(RawContacts.SOURCE_ID, contact.id.rawValue).withValue(RawContacts.SYNC1, contacts.accountId.rawValue)
                    .build()
                syncResult.stats.numInserts++
            } else {
                // An existing raw contact keeps its row and id; only its data rows are deleted
                // here and rewritten below.
                operations += ContentProviderOperation.newDelete(data)
                    .withSelection("${Data.RAW_CONTACT_ID}=?", arrayOf(rawContactId.toString())).build()
                syncResult.stats.numUpdates++
            }
            for (row in dataRows(contact)) {
                val insert = ContentProviderOperation.newInsert(data).withValues(row)
                // A new raw contact has no id yet, so each data row refers back to the result of
                // the insert at index first.
                operations += if (rawContactId == null) insert.withValueBackReference(Data.RAW_CONTACT_ID, first).build()
                    else insert.withValue(Data.RAW_CONTACT_ID, rawContactId).build()
            }
        }
        for (id in contacts.deletedContacts) {
            if (operations.size > 400) provider.applyBatch(operations).also { operations.clear() }
            // Uses the same selection as the lookup, so only this account's raw contact with that
            // source id is removed; numDeletes counts every requested id whether or not a row
            // matched.
            operations += ContentProviderOperation.newDelete(rawContacts).withSelection(selection, args(id)).build()
            syncResult.stats.numDeletes++
        }
        if (operations.isNotEmpty()) provider.applyBatch(operations)
    }

    /** The data rows of one contact: names, e-mail addresses, phones, addresses, company, notes, birthday. */
    private fun dataRows(contact: Contact): List<android.content.ContentValues> {
        val rows = mutableListOf<android.content.ContentValues>()
        fun row(mimeType: String, vararg values: Pair<String, Any?>) {
            rows += android.content.ContentValues().apply {
                put(Data.MIMETYPE, mimeType)
                // Int values are stored as integers and everything else as a string or null; a
                // value of any other type would fail the cast.
                values.forEach { (key, value) -> if (value is Int) put(key, value) else put(key, value as String?) }
            }
        }
        // A label names a custom type; otherwise "home", "work" and "mobile" map to Android's.
        fun type(type: String, label: String?, home: Int, work: Int, other: Int, mobile: Int = other) = when {
            // Examples: an e-mail of type personal without a label gets TYPE_HOME; an address of
            // type mobile gets TYPE_OTHER, as mobile defaults to other; anything with a label gets
            // TYPE_CUSTOM.
            label != null -> ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM
            else -> when (type) { "home", "personal" -> home; "work" -> work; "mobile" -> mobile; else -> other }
        }
        // The name row is always written, even when every name part is empty or null.
        row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.PREFIX to contact.prefix, StructuredName.GIVEN_NAME to contact.firstName,
            StructuredName.FAMILY_NAME to contact.lastName, StructuredName.SUFFIX to contact.suffix)
        if (contact.nickname.isNotEmpty()) row(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME to contact.nickname)
        for (email in contact.emails) row(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to email.value,
            Email.TYPE to type(email.type, email.label, Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER, Email.TYPE_MOBILE),
            Email.LABEL to email.label)
        for (phone in contact.phones) row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to phone.value,
            Phone.TYPE to type(phone.type, phone.label, Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_OTHER, Phone.TYPE_MOBILE),
            Phone.LABEL to phone.label)
        for (address in contact.addresses) row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET to address.street,
            StructuredPostal.CITY to address.locality, StructuredPostal.REGION to address.region,
            StructuredPostal.POSTCODE to address.postcode, StructuredPostal.COUNTRY to address.country,
            StructuredPostal.TYPE to type(address.type, address.label, StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK,
                StructuredPostal.TYPE_OTHER), StructuredPostal.LABEL to address.label)
        if (contact.company.isNotEmpty() || contact.jobTitle.isNotEmpty()) row(Organization.CONTENT_ITEM_TYPE,
            Organization.COMPANY to contact.company, Organization.TITLE to contact.jobTitle, Organization.DEPARTMENT to contact.department)
        if (contact.notes.isNotEmpty()) row(Note.CONTENT_ITEM_TYPE, Note.NOTE to contact.notes)
        // A birthday without a year is written as Android stores one: --MM-DD.
        val birthday = contact.birthday
        // Written only when month and day are both known. Example: 1990, 3, 7 gives 1990-03-07;
        // without a year, - plus -03-07 gives --03-07.
        if (birthday.month != null && birthday.day != null) row(Event.CONTENT_ITEM_TYPE, Event.TYPE to Event.TYPE_BIRTHDAY,
            Event.START_DATE to (birthday.year?.let { "%04d".format(Locale.ROOT, it) } ?: "-") +
                "-%02d-%02d".format(Locale.ROOT, birthday.month, birthday.day))
        return rows
    }

    companion object {
        @JvmField
        val CONTACT_PERMISSIONS = arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
        )
    }
}
