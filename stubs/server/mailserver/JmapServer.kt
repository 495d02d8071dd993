// Stand-in for the mail server (test-only, stubs/server): a small JMAP server on 127.0.0.1 at a
// free port, serving a MailStore. It answers the calls the app makes: POST /jmap/api/ with
// UserPreferences/get, Mailbox/get, Mailbox/query, Email/get, Email/set, Contact/get and
// Contact/changes; blob upload
// (POST /jmap/upload/<accountId>/) and download (GET /jmap/download/<accountId>/<blobId>/<name>);
// the configuration file (GET /mobile/config.json); and a plain page at the web app's URL (/mail/).
package mailserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class JmapServer(val store: MailStore) : AutoCloseable {

    /** One request as received, for tests to look at. */
    class Call(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val calls: MutableList<Call> = Collections.synchronizedList(mutableListOf())
    private val failures = ArrayDeque<Int>()

    /** The server's address, e.g. http://127.0.0.1:40123 */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"
    val apiUrl: String get() = "$baseUrl/jmap/api/"
    val uploadUrl: String get() = "$baseUrl/jmap/upload/"
    val downloadUrl: String get() = "$baseUrl/jmap/download/"
    val configuratorUrl: String get() = "$baseUrl/mobile/config.json"
    val appUrl: String get() = "$baseUrl/mail/"

    init {
        route("/jmap/api/") { ex, body -> if (authorized(ex)) api(ex, body) }
        route("/jmap/upload/") { ex, body -> if (authorized(ex)) upload(ex, body) }
        route("/jmap/download/") { ex, _ -> download(ex) }
        route("/mobile/config.json") { ex, _ -> send(ex, 200, "application/json", store.configuratorJson(baseUrl).toByteArray()) }
        route("/mail/") { ex, _ ->
            send(ex, 200, "text/html", "<html><head><title>Mail</title></head><body><p>Mail</p></body></html>".toByteArray())
        }
        http.start()
    }

    /** The next requests get these HTTP status codes (e.g. 503) instead of an answer, one each. */
    fun failNext(vararg codes: Int) = synchronized(failures) { failures.addAll(codes.toList()) }

    /** Serves another path on the same port; the handler gets the request body. */
    fun route(path: String, handler: (HttpExchange, ByteArray) -> Unit) {
        http.createContext(path, HttpHandler { ex ->
            try {
                val body = ex.requestBody.readBytes()
                calls.add(Call(ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery,
                    ex.requestHeaders.mapValues { it.value.joinToString(";") }, body.toString(Charsets.UTF_8)))
                val failure = synchronized(failures) { failures.removeFirstOrNull() }
                if (failure != null) send(ex, failure, "text/plain", "failure $failure".toByteArray())
                else handler(ex, body)
            } catch (e: Exception) {
                send(ex, 500, "text/plain", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        })
    }

    override fun close() = http.stop(0)

    private fun authorized(ex: HttpExchange): Boolean {
        val token = store.accessToken ?: return true
        if (ex.requestHeaders.getFirst("Authorization") == "Bearer $token") return true
        send(ex, 401, "text/plain", "unauthorized".toByteArray())
        return false
    }

    @Suppress("UNCHECKED_CAST")
    private fun api(ex: HttpExchange, body: ByteArray) {
        val request = MailStore.jsonAdapter.fromJson(body.toString(Charsets.UTF_8)) as Map<String, Any?>
        val results = mutableListOf<List<Any?>>()
        // The request's using list of capabilities is never read, so a request naming one the
        // server lacks still runs, where JMAP answers unknownCapability.
        for (call in request["methodCalls"] as List<List<Any?>>) {
            val name = call[0] as String
            val args = call[1] as Map<String, Any?>
            val clientId = call[2] as String
            val (replyName, reply) = answer(name, resolve(args, results))
            results.add(listOf(replyName, reply, clientId))
        }
        val reply = mapOf("methodResponses" to results, "sessionState" to "s1")
        send(ex, 200, "application/json", MailStore.toJson(reply).toByteArray())
    }

    /** Fills "#name" back-references from the result of an earlier call with that client id. */
    @Suppress("UNCHECKED_CAST")
    private fun resolve(args: Map<String, Any?>, earlier: List<List<Any?>>): Map<String, Any?> =
        args.entries.associate { (key, value) ->
            if (!key.startsWith("#")) key to value
            else {
                val ref = value as Map<String, Any?>
                val result = earlier.first { it[2] == ref["resultOf"] }[1] as Map<String, Any?>
                key.drop(1) to result[(ref["path"] as String).trim('/')]
            }
        }

    @Suppress("UNCHECKED_CAST")
    private fun answer(name: String, args: Map<String, Any?>): Pair<String, Map<String, Any?>> {
        val accountId = args["accountId"] as String?
        val account = store.account(accountId) ?: return "error" to mapOf("type" to "accountNotFound")
        val ids = args["ids"] as List<String>?
        synchronized(store) {
            // Contact/changes ignores maxChanges and always says hasMoreChanges is false, and a
            // sinceState that is not a number throws and gives a 500 rather than
            // cannotCalculateChanges; Mailbox/query ignores filter, sort, position and limit.
            return name to when (name) {
                "UserPreferences/get" -> getResponse(accountId, account, listOf(mapOf("id" to "singleton") + account.preferences), null, null)
                "Mailbox/get" -> getResponse(accountId, account, account.mailboxes, ids, args["properties"] as List<String>?)
                "Email/get" -> getResponse(accountId, account, account.emails.values.toList(), ids, args["properties"] as List<String>?)
                "Contact/get" -> getResponse(accountId, account, account.contacts.values.toList(), ids, args["properties"] as List<String>?)
                "Contact/changes" -> mapOf("accountId" to accountId, "oldState" to args["sinceState"], "newState" to "${account.state}",
                    "hasMoreChanges" to false) + store.contactChanges(accountId!!, (args["sinceState"] as String).toInt())
                "Mailbox/query" -> mapOf("accountId" to accountId, "queryState" to "${account.state}",
                    "ids" to account.mailboxes.sortedWith(compareBy({ (it["sortOrder"] as Double?) ?: 0.0 }, { it["name"] as String? }))
                        .map { it["id"] })
                "Email/set" -> {
                    // Only update is handled: create, destroy and ifInState are not read, and the
                    // reply leaves out created, destroyed and their not- lists, unlike JMAP's
                    // Email/set.
                    val oldState = "${account.state}"
                    val updated = LinkedHashMap<String, Any?>()
                    val notUpdated = LinkedHashMap<String, Any?>()
                    (args["update"] as Map<String, Map<String, Any?>>? ?: emptyMap()).forEach { (id, patch) ->
                        if (store.updateEmail(accountId!!, id, patch)) updated[id] = null
                        else notUpdated[id] = mapOf("type" to "notFound")
                    }
                    mapOf("accountId" to accountId, "oldState" to oldState, "newState" to "${account.state}",
                        "updated" to updated, "notUpdated" to notUpdated)
                }
                else -> return "error" to mapOf("type" to "unknownMethod")
            }
        }
    }

    private fun getResponse(accountId: String?, account: MailStore.Account, all: List<Map<String, Any?>>,
                            ids: List<String>?, properties: List<String>?): Map<String, Any?> {
        val found = if (ids == null) all else ids.mapNotNull { id -> all.firstOrNull { it["id"] == id } }
        val list = if (properties == null) found else found.map { o -> o.filterKeys { it == "id" || it in properties } }
        return mapOf("accountId" to accountId, "state" to "${account.state}", "list" to list,
            "notFound" to (ids ?: emptyList()).filter { id -> found.none { it["id"] == id } })
    }

    private fun upload(ex: HttpExchange, bytes: ByteArray) {
        val accountId = ex.requestURI.path.removePrefix("/jmap/upload/").trim('/')
        if (store.account(accountId) == null) return send(ex, 404, "text/plain", "no account".toByteArray())
        val type = ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
        val blobId = store.putBlob(accountId, type, bytes)
        send(ex, 201, "application/json", MailStore.toJson(
            mapOf("accountId" to accountId, "blobId" to blobId, "type" to type, "size" to bytes.size)).toByteArray())
    }

    /**
     * Downloads skip the bearer check that upload and API calls get, though JMAP asks for the same
     * authentication here.
     */
    private fun download(ex: HttpExchange) {
        val parts = ex.requestURI.path.removePrefix("/jmap/download/").split('/')
        val blob = parts.getOrNull(1)?.let { store.blob(parts[0], it) }
            ?: return send(ex, 404, "text/plain", "no blob".toByteArray())
        send(ex, 200, blob.type, blob.bytes)
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
