/*
 * Sends a single HTTP POST that carries an Email/get call, then stores the response. cacheEmails
 * takes the token, cookies and account id from the credentials, the API URL from the repository
 * preferences and the user agent from the application's session component. It reads the body only
 * on HTTP 200 and returns silently otherwise. The stored record pairs the compressed body with the
 * file from getEmailCacheFile, a request key string and the current epoch milliseconds, and is
 * inserted through the repository database's DAO.
 */
package app.push.cache

import app.account.AccountRepository
import app.account.HttpPostRequest
import app.account.SessionComponent
import app.di.AppComponent
import app.storage.json.EmailContent
import app.storage.json.JsonResponse
import com.syredor.app.application.SyredorApplication
import com.syredor.app.data.domain.notifications.PushNotificationAlert
import com.syredor.jmap.models.core.Credentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import java.util.zip.GZIPOutputStream

/**
 * Fetches the alerted email with one JMAP Email/get call and stores the raw response,
 * gzip-compressed, in a file under the notification id; the row is keyed by the e-mail id, as
 * AccountRepository.hasCachedEmail looks it up.
 */
class EmailCacheFetcher(
    val syreDorRepository: AccountRepository,
) {
    /**
     * Only the cache-file lookup moves to Dispatchers.IO; the HTTP exchange and the compression
     * run in the caller's coroutine context.
     */
    suspend fun cacheEmails(
        credentials: Credentials.Authenticated,
        notification: PushNotificationAlert.EmailAlert,
        notificationId: String
    ) {
        val emailId = notification.email.emailId

        // A one-element list that the payload joins into its ids array, with each id in double
        // quotes; for example, id abc gives ["abc"].
        val ids = listOf(emailId)
        val authorization = "Bearer " + credentials.sessionToken

        val url = syreDorRepository.preferences.apiUrl
        val cookies = credentials.cookies

        val accountId = credentials.accountId

        // Requires SyredorApplication.instance to be set, or the !! throws NullPointerException;
        // the casts throw ClassCastException if the components have other types.
        val userAgent = ((SyredorApplication.instance!!.component() as AppComponent)
            .sessionComponentProvider.get() as SessionComponent).userAgent

        // Each header maps to a list of values, and the connection loop joins them with ";", so
        // the cookie string split on ";" here is rejoined with the same separator. Each call makes
        // a fresh random connection id.
        val headers = mapOf(
            "User-Agent" to listOf(userAgent),
            "Content-type" to listOf("application/json"),
            "Accept" to listOf("application/json"),
            "X-ME-ConnectionId" to listOf(UUID.randomUUID().toString()),
            "Authorization" to listOf(authorization),
            "Cookie" to cookies.split(";"),
        )


        // The properties and bodyProperties lists choose what Email/get returns, and "0" is the
        // call id of the single method call.
        val payload = """
        {
            "using": [
                "urn:ietf:params:jmap:core",
                "urn:ietf:params:jmap:mail",
                "https://www.syredor.com/dev/mail"
            ],
            "methodCalls": [
                [
                    "Email/get",
                    {
                        "accountId": "${accountId.rawValue}",
                        "ids": [${ids.joinToString(", ") { "\"${it.rawValue}\"" }}],
                        "fetchAllBodyValues": true,
                        "properties": [
                            "threadId","mailboxIds","keywords","receivedAt","size","snoozed",
                            "from","to","cc","bcc","deliveredTo","subject",
                            "preview","header:list-id:asText","blobId","messageId","inReplyTo","references",
                            "header:list-post:asURLs","sender","replyTo","sentAt","bodyStructure",
                            "bodyValues","trustedSender","spamScore","bimiBlobId","calendarEvents","header:x-forwarded-message-id:asMessageIds",
                            "header:x-original-delivered-to:asText","header:Syredor-MaskedEmail:asText","header:Syredor-MaskedEmailReply:asText","header:X-ME-Cal-Previous:asText",
                            "header:X-PersonalityId:asText","header:disposition-notification-to:asText","header:x-priority:asText","header:importance:asText"
                        ],
                        "bodyProperties": [
                            "partId","blobId","size","name","type","charset",
                            "disposition","cid","location","imageSize"
                        ]
                    },
                    "0"
                ]
            ]
        }
        """.trimIndent()

        // Build request
        val request = HttpPostRequest(
            url = URL(url),
            headers = headers,
            body = payload,
        )
        val connection = request.url.openConnection() as HttpURLConnection
        // Timeouts are in milliseconds: 3 s to connect and 10 s between reads.
        connection.readTimeout = 10000
        connection.connectTimeout = 3000
        connection.requestMethod = "POST"
        connection.doInput = true
        connection.doOutput = true

        for ((key, value) in request.headers) {
            val joined = value.joinToString(";")
            connection.setRequestProperty(
                key,
                joined
            )
        }
        // The finally block disconnects on every path, including exceptions thrown while writing
        // or reading, which then reach the caller.
        val content = try {
            val outputStream = connection.outputStream
            val writer = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
            writer.write(request.body)
            writer.flush()
            writer.close()
            outputStream.close()
            // Read response
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // Lines are appended without their terminators, so the body is stored as one line;
                // for JSON this only drops whitespace between tokens, since JSON strings cannot
                // hold raw line breaks.
                val inputStream = connection.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream))
                val stringBuffer = StringBuffer("")
                var line: String? = reader.readLine()
                while (line != null) {
                    stringBuffer.append(line)
                    line = reader.readLine()
                }
                reader.close()
                stringBuffer.toString()
            } else {
                null
            }
        } finally {
            connection.disconnect()
        }
        // A non-200 status ends the call without writing anything and without an error, so
        // CacheNotificationAction still returns true.
        if(content == null){
            return
        }

        val userId = notification.userId.rawValue
        val file: File = withContext(Dispatchers.IO) {
            syreDorRepository.getEmailCacheFile(userId, notificationId)
        }
        val emailAccountId = notification.email.accountId.rawValue
        val emailIdValue = notification.email.emailId.rawValue
        // The key embeds the user, account and email ids; for example, u1, a1 and e1 give {
        // userId:'u1', accountId:'a1', emailId:'e1'}.
        val requestKey = "{ userId:'$userId', accountId:'$emailAccountId', emailId:'$emailIdValue'}"

        // The response body is stored gzip-compressed
        val bytes = content.toByteArray(StandardCharsets.UTF_8)
        val byteStream = ByteArrayOutputStream()
        // Closing the gzip stream through use writes the gzip trailer, so byteStream holds
        // complete gzip data only after this line.
        GZIPOutputStream(byteStream).use { it.write(bytes) }
        val compressed = byteStream.toByteArray()

        val emailContent = EmailContent(file, compressed)
        val response = JsonResponse(
            emailIdValue,
            userId,
            requestKey,
            emailContent,
            Instant.now().toEpochMilli()
        )
        // The insert comes last, so any earlier failure leaves no row for this email.
        syreDorRepository.database.jsonResponseDao().insert(response)
    }
}
