// Stand-in for the mail server's data (test-only, stubs/server): the accounts, mailboxes, emails,
// contacts, user preferences, blobs and the configuration file, kept in memory and loaded from a JSON file.
// JmapServer serves it over JMAP; a server for the older API can serve the same store.
package mailserver

import com.squareup.moshi.Moshi
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * JSON form: {"accessToken": "...", "configurator": {...},
 *   "accounts": {"<accountId>": {"preferences": {...}, "mailboxes": [{...}], "emails": [{...}],
 *   "contacts": [{...}], "blobs": {"<blobId>": {"type": "...", "text": "..."}}}}}.
 * "{base}" in the configurator is replaced by the server's address when it is served.
 */
class MailStore(json: String) {

    class Blob(val type: String, val bytes: ByteArray)

    class Account(
        val preferences: MutableMap<String, Any?>,
        val mailboxes: MutableList<MutableMap<String, Any?>>,
        val emails: LinkedHashMap<String, MutableMap<String, Any?>>,
        val blobs: MutableMap<String, Blob>,
        val contacts: LinkedHashMap<String, MutableMap<String, Any?>> = LinkedHashMap(),
    ) {
        var state = 1
        /** Each contact change: the state it made, the contact's id, and whether it created it. */
        val contactChanges = mutableListOf<Triple<Int, String, Boolean>>()
    }

    val accounts = LinkedHashMap<String, Account>()
    /** Bearer token that calls must carry; null lets any call through. */
    var accessToken: String? = null
    private var configurator: Any? = null
    private val blobCounter = AtomicInteger()

    init {
        @Suppress("UNCHECKED_CAST")
        val root = jsonAdapter.fromJson(json) as Map<String, Any?>
        accessToken = root["accessToken"] as String?
        configurator = root["configurator"]
        @Suppress("UNCHECKED_CAST")
        (root["accounts"] as Map<String, Map<String, Any?>>? ?: emptyMap()).forEach { (id, a) ->
            accounts[id] = Account(
                preferences = mutable(a["preferences"] ?: mapOf("displayName" to "")),
                mailboxes = (a["mailboxes"] as List<Any?>? ?: emptyList()).map { mutable(it) }.toMutableList(),
                emails = LinkedHashMap((a["emails"] as List<Any?>? ?: emptyList()).map { mutable(it) }.associateBy { it["id"] as String }),
                blobs = (a["blobs"] as Map<String, Map<String, String>>? ?: emptyMap()).mapValues { (_, b) ->
                    Blob(b["type"] ?: "application/octet-stream", (b["text"] ?: "").toByteArray())
                }.toMutableMap(),
                contacts = LinkedHashMap((a["contacts"] as List<Any?>? ?: emptyList()).map { mutable(it) }.associateBy { it["id"] as String }),
            )
        }
    }

    @Synchronized
    fun account(accountId: String?): Account? = accounts[accountId]

    @Synchronized
    fun email(accountId: String, emailId: String): Map<String, Any?>? = accounts[accountId]?.emails?.get(emailId)

    /** The configuration file with "{base}" set to the server's address. */
    fun configuratorJson(base: String): String = toJson(configurator).replace("{base}", base)

    /**
     * Applies one Email/set update: a key is a property ("mailboxIds", "keywords") that replaces the
     * whole value, or a patch path ("keywords/\$seen", "mailboxIds/<id>") where null or false
     * removes the entry. Returns false when the email does not exist.
     */
    @Synchronized
    fun updateEmail(accountId: String, emailId: String, patch: Map<String, Any?>): Boolean {
        val account = accounts[accountId] ?: return false
        val email = account.emails[emailId] ?: return false
        for ((key, value) in patch) {
            val path = key.split('/')
            if (path.size == 1) {
                email[key] = if (value is Map<*, *>) mutable(value) else value
            } else {
                @Suppress("UNCHECKED_CAST")
                val target = email.getOrPut(path[0]) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>
                val name = path.drop(1).joinToString("/").replace("~1", "/").replace("~0", "~")
                if (value == null || value == false) target.remove(name) else target[name] = value
            }
        }
        account.state++
        return true
    }

    /** Creates a contact or changes the given properties of one; the account's state moves on. */
    @Synchronized
    fun setContact(accountId: String, contactId: String, values: Map<String, Any?>) {
        val account = accounts[accountId] ?: return
        val created = contactId !in account.contacts
        account.contacts.getOrPut(contactId) { linkedMapOf("id" to contactId) }.putAll(values)
        account.contactChanges += Triple(++account.state, contactId, created)
    }

    @Synchronized
    fun removeContact(accountId: String, contactId: String) {
        val account = accounts[accountId] ?: return
        if (account.contacts.remove(contactId) != null) account.contactChanges += Triple(++account.state, contactId, false)
    }

    /**
     * Contact/changes: the ids of the contacts created, updated and destroyed after [sinceState];
     * one created and destroyed since then is in none.
     */
    @Synchronized
    fun contactChanges(accountId: String, sinceState: Int): Map<String, List<String>> {
        val account = accounts[accountId]!!
        val since = account.contactChanges.filter { it.first > sinceState }
        val ids = since.map { it.second }.distinct()
        val created = since.filter { it.third }.map { it.second }.toSet()
        return mapOf(
            "created" to ids.filter { it in created && it in account.contacts },
            "updated" to ids.filter { it !in created && it in account.contacts },
            "destroyed" to ids.filter { it !in created && it !in account.contacts })
    }

    @Synchronized
    fun putBlob(accountId: String, type: String, bytes: ByteArray): String {
        val blobId = "B" + blobCounter.incrementAndGet()
        accounts[accountId]?.blobs?.put(blobId, Blob(type, bytes))
        return blobId
    }

    @Synchronized
    fun blob(accountId: String, blobId: String): Blob? = accounts[accountId]?.blobs?.get(blobId)

    companion object {
        val jsonAdapter = Moshi.Builder().build().adapter(Any::class.java)

        fun fromFile(file: File) = MailStore(file.readText())

        fun fromResource(name: String) =
            MailStore(MailStore::class.java.getResourceAsStream(name)!!.bufferedReader().readText())

        /** Writes JSON, with whole numbers as integers (the parser reads every number as a double). */
        fun toJson(value: Any?): String = jsonAdapter.serializeNulls().toJson(integral(value))

        private fun integral(value: Any?): Any? = when (value) {
            is Double -> if (value % 1.0 == 0.0) value.toLong() else value
            is Map<*, *> -> value.mapValues { integral(it.value) }
            is List<*> -> value.map { integral(it) }
            else -> value
        }

        @Suppress("UNCHECKED_CAST")
        private fun mutable(value: Any?): MutableMap<String, Any?> =
            LinkedHashMap(value as Map<String, Any?>).also { m ->
                m.keys.toList().forEach { k -> (m[k] as? Map<*, *>)?.let { m[k] = mutable(it) } }
            }
    }
}
