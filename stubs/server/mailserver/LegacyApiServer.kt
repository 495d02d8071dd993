// Stand-in for the mail server's older API (test-only, stubs/server), which the older generation
// (com.syredor.core.SyreDorAPI) calls: POST /authenticate/?u=<account> ({"action":"getSession"})
// and POST /api/?u=<account> with a batch [[method, args], ...], answered with [[method, result], ...]
// from the same MailStore as JmapServer, on the same port. The account id is the "u" parameter.
package mailserver

import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import java.util.Collections

class LegacyApiServer(val server: JmapServer) {

    class PushToken(val account: String, val platform: String, val token: String)

    val store: MailStore get() = server.store
    /** Devices registered with registerDevicePushToken (the token decoded). */
    val pushTokens: MutableList<PushToken> = Collections.synchronizedList(mutableListOf())
    /** Session keys handed out by /authenticate/, by account. */
    private val sessions = HashMap<String, String>()
    /** Each list state handed out: the mailbox's messages then, newest first, with what a change alters. */
    private val states = HashMap<String, List<Pair<String, String>>>()
    private var counter = 0

    init {
        server.route("/authenticate/") { ex, body -> authenticate(ex, body) }
        server.route("/api/") { ex, body -> api(ex, body) }
    }

    private fun u(ex: HttpExchange): String? =
        ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("u=") }?.removePrefix("u=")

    /** A session is given to a known account whose request carries the login cookies. */
    private fun authenticate(ex: HttpExchange, body: ByteArray) {
        val u = u(ex)
        val request = MailStore.jsonAdapter.fromJson(body.toString(Charsets.UTF_8)) as Map<*, *>
        if (store.account(u) == null || ex.requestHeaders.getFirst("Cookie").isNullOrEmpty() || request["action"] != "getSession") {
            return send(ex, 403, "forbidden")
        }
        val key = synchronized(sessions) { sessions.getOrPut(u!!) { java.util.UUID.randomUUID().toString() } }
        send(ex, 200, MailStore.toJson(listOf(listOf("session", mapOf("sessionKey" to key)))))
    }

    @Suppress("UNCHECKED_CAST")
    private fun api(ex: HttpExchange, body: ByteArray) {
        val u = u(ex)
        val account = store.account(u) ?: return send(ex, 404, "no account")
        val key = synchronized(sessions) { sessions[u] }
        if (key == null || ex.requestHeaders.getFirst("X-ME-Authorization") != "meauth $u;$key") return send(ex, 401, "unauthorized")
        val out = mutableListOf<List<Any?>>()
        synchronized(store) {
            for (call in MailStore.jsonAdapter.fromJson(body.toString(Charsets.UTF_8)) as List<List<Any?>>) {
                out.addAll(answer(u!!, account, call[0] as String, call[1] as Map<String, Any?>))
            }
        }
        send(ex, 200, MailStore.toJson(out))
    }

    @Suppress("UNCHECKED_CAST")
    private fun answer(u: String, account: MailStore.Account, method: String, args: Map<String, Any?>): List<List<Any?>> {
        val ids = args["messageIdList"] as List<String>? ?: emptyList()
        val apply = args["applyToConversation"] as String? ?: "no"
        val result: Map<String, Any?> = when (method) {
            "getMailboxes" -> mapOf("mailboxList" to account.mailboxes.map {
                mapOf("mailboxId" to it["id"], "name" to it["name"], "role" to (it["role"] ?: ""))
            })
            "getPreferences" -> mapOf("showAvatar" to true, "enableConversations" to true, "defaultReplyAll" to true) + account.preferences
            "registerDevicePushToken" -> {
                pushTokens.add(PushToken(u, args["platform"] as String, String(Base64.getDecoder().decode(args["token"] as String))))
                emptyMap()
            }
            "getMailboxMessageList" -> {
                val mailbox = account.mailboxes.firstOrNull { it["name"] == args["mailboxName"] }
                    ?: return listOf(listOf("error", mapOf("type" to "mailboxNotFound")))
                val listed = listing(account, mailbox["id"] as String)
                val from = ((args["position"] as Double?)?.toInt() ?: 1) - 1
                val page = listed.drop(from).take((args["limit"] as Double?)?.toInt() ?: listed.size).map { it.first }
                val list = listOf(method, mapOf("mailboxId" to mailbox["id"], "state" to state(listed), "total" to listed.size,
                    "messageIdList" to page, "uptoMessageId" to page.lastOrNull()))
                return if (args["fetchHeaders"] == true) listOf(list, headers(account, page)) else listOf(list)
            }
            "getMailboxMessageListUpdates" -> {
                val mailboxId = args["mailboxId"] as String
                val old = states[args["state"]] ?: return listOf(listOf("error", mapOf("type" to "cannotCalculateChanges")))
                val listed = listing(account, mailboxId)
                val before = old.toMap()
                val now = listed.toMap()
                val added = listed.withIndex().filter { it.value.first !in before }.map { listOf(it.index + 1, it.value.first) }
                val changed = listed.filter { it.first in before && before[it.first] != it.second }.map { it.first }
                val update = listOf(method, mapOf("mailboxId" to mailboxId, "oldState" to args["state"], "newState" to state(listed),
                    "total" to listed.size, "added" to added, "changed" to changed, "removed" to old.map { it.first }.filter { it !in now }))
                return listOf(update, headers(account, added.map { it[1] as String } + changed))
            }
            "getMailboxCounts" -> mapOf("counts" to account.mailboxes.associate { mailbox ->
                val inside = account.emails.values.filter { (it["mailboxIds"] as Map<String, Any?>?)?.get(mailbox["id"]) == true }
                val unread = inside.filter { !seen(it) }
                mailbox["id"] to mapOf("totalMessages" to inside.size, "unreadMessages" to unread.size,
                    "totalConversations" to inside.map { it["threadId"] }.distinct().size,
                    "unreadConversations" to unread.map { it["threadId"] }.distinct().size)
            })
            "setMessagesProperty" -> {
                val value = args["value"] == true
                val patch = when (args["property"]) {
                    "isUnread" -> mapOf("keywords/\$seen" to !value)
                    "isFlagged" -> mapOf("keywords/\$flagged" to value)
                    else -> return listOf(listOf("error", mapOf("type" to "invalidProperty")))
                }
                targets(account, ids, apply).forEach { store.updateEmail(u, it, patch) }
                emptyMap()
            }
            "notSpamMessages" -> {
                val junk = mailboxId(account, "junk")
                val inbox = mailboxId(account, "inbox")
                targets(account, ids, apply).forEach { id ->
                    val inJunk = junk != null && (account.emails[id]!!["mailboxIds"] as Map<*, *>).containsKey(junk)
                    store.updateEmail(u, id, mapOf("keywords/\$junk" to null, "keywords/\$notjunk" to true) +
                        (if (inJunk && inbox != null) mapOf("mailboxIds" to mapOf(inbox to true)) else emptyMap()))
                }
                emptyMap()
            }
            "moveMessages" -> {
                val destination = args["destinationMailboxId"] as String
                if (account.mailboxes.none { it["id"] == destination }) return listOf(listOf("error", mapOf("type" to "mailboxNotFound")))
                targets(account, ids, apply).forEach { store.updateEmail(u, it, mapOf("mailboxIds" to mapOf(destination to true))) }
                emptyMap()
            }
            "deleteMessages" -> {
                val trash = mailboxId(account, "trash")
                targets(account, ids, apply).forEach { id ->
                    if (args["permanently"] == true || trash == null) { account.emails.remove(id); account.state++ }
                    else store.updateEmail(u, id, mapOf("mailboxIds" to mapOf(trash to true)))
                }
                emptyMap()
            }
            "sendReply" -> {
                val original = account.emails[args["inReplyToMessageId"]]
                    ?: return listOf(listOf("error", mapOf("type" to "messageNotFound")))
                val sender = (original["replyTo"] ?: original["from"]) as List<Any?>? ?: emptyList()
                val others = if (args["mode"] == "replyAll") original["to"] as List<Any?>? ?: emptyList() else emptyList()
                val id = "R${++counter}"
                account.emails[id] = linkedMapOf("id" to id, "threadId" to original["threadId"],
                    "mailboxIds" to (mailboxId(account, "sent")?.let { mapOf(it to true) } ?: emptyMap<String, Any?>()),
                    "keywords" to mapOf("\$seen" to true), "from" to listOf(mapOf("name" to account.preferences["displayName"], "email" to null)),
                    "to" to sender + others, "subject" to "Re: " + (original["subject"] ?: ""), "inReplyTo" to original["id"],
                    "textBody" to args["textBody"], "mode" to args["mode"], "receivedAt" to java.time.Instant.now().toString())
                account.state++
                mapOf("messageId" to id)
            }
            else -> return listOf(listOf("error", mapOf("type" to "unknownMethod")))
        }
        return listOf(listOf(method, result))
    }

    private fun seen(email: Map<String, Any?>) = (email["keywords"] as Map<*, *>?)?.get("\$seen") == true

    private fun mailboxId(account: MailStore.Account, role: String) = account.mailboxes.firstOrNull { it["role"] == role }?.get("id") as String?

    /** The messages in a mailbox, newest first, each with what a change to it alters. */
    @Suppress("UNCHECKED_CAST")
    private fun listing(account: MailStore.Account, mailboxId: String): List<Pair<String, String>> =
        account.emails.values.filter { (it["mailboxIds"] as Map<String, Any?>?)?.get(mailboxId) == true }
            .sortedByDescending { it["receivedAt"] as String? ?: "" }
            .map { it["id"] as String to "${it["keywords"]}${it["subject"]}" }

    /** The state naming this listing: the same listing keeps its state. */
    private fun state(listed: List<Pair<String, String>>): String =
        states.entries.firstOrNull { it.value == listed }?.key ?: "L${++counter}".also { states[it] = listed }

    /** Messages of one thread: "yes" all of them, "mailbox" those in the same mailbox, "no" the message alone. */
    @Suppress("UNCHECKED_CAST")
    private fun targets(account: MailStore.Account, ids: List<String>, apply: String): List<String> = ids.flatMap { id ->
        val email = account.emails[id] ?: return@flatMap emptyList()
        when (apply) {
            "yes" -> account.emails.values.filter { it["threadId"] == email["threadId"] }.map { it["id"] as String }
            "mailbox" -> account.emails.values.filter {
                it["threadId"] == email["threadId"] && (it["mailboxIds"] as Map<String, Any?>).keys.any { m -> (email["mailboxIds"] as Map<String, Any?>).containsKey(m) }
            }.map { it["id"] as String }
            else -> listOf(id)
        }
    }.distinct()

    @Suppress("UNCHECKED_CAST")
    private fun headers(account: MailStore.Account, ids: List<String>): List<Any?> = listOf("getMessageHeaders", mapOf("headersList" to
        ids.mapNotNull { account.emails[it] }.map { e ->
            mapOf("messageId" to e["id"], "conversationId" to e["threadId"], "subject" to e["subject"], "preview" to e["preview"],
                "from" to e["from"], "to" to e["to"], "replyTo" to e["replyTo"], "isUnread" to !seen(e),
                "isFlagged" to ((e["keywords"] as Map<*, *>?)?.get("\$flagged") == true), "date" to e["receivedAt"])
        }))

    private fun send(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", if (code == 200) "application/json" else "text/plain")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
