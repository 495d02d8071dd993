/*
 * Runs JMAP calls synchronously through lazily created Retrofit endpoints and turns each reply
 * into typed results. A public method asks JmapRequestFactory for a Request and sends it with
 * apiCall, which adds cookies, a Bearer header and the uParam value. bodyOrException then throws
 * JmapApiException unless the HTTP call succeeded with a body. Finally findGetMethod,
 * findChangesMethod or findQueryMethod picks the invocation for the expected JmapMethod out of
 * MethodResponses. The JSON and blob endpoints are read through Lazy on every call, so
 * updateApiEndpoints affects all later calls. Pin, move and mark-read calls only check the HTTP
 * result and discard the body.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.contacts.Contact
import com.syredor.jmap.models.contacts.ContactId
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Configurator
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UploadFileResponse
import com.syredor.jmap.models.core.UserPreferencesData
import com.syredor.jmap.models.email.EmailData
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailBoxData
import com.syredor.jmap.models.email.MailboxId

import android.util.Log
import com.squareup.moshi.JsonDataException
import java.io.IOException

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response

class JmapApiService(
    private val configuratorEndpoint: Lazy<ConfiguratorEndpoint>,
    private var api: Lazy<JmapJSONEndpoints>,
    private var blobApi: Lazy<JmapBlobEndpoints>)
{
    /**
     * Despite its name, this sends any Request and returns the unwrapped MethodResponses; both
     * mailbox methods use it.
     */
    @Throws(IOException::class)
    private fun getMailboxes(credentials: Credentials.Authenticated, apiCall: Request) : MethodResponses = bodyOrException(apiCall(credentials, apiCall))
    @Throws(IOException::class)
    private fun apiCall(
        credentials: Credentials.Authenticated,
        request: Request
    ) : Response<MethodResponses> {
        // api.value is read at call time, so endpoints replaced by updateApiEndpoints are used
        // here; execute() blocks the calling thread until the reply arrives.
        return api.value.api(credentials.cookies, authHeader(credentials), credentials.uParam.rawValue, request).execute()
    }
    /**
     * Throws JsonDataException if the reply holds no GET_CONTACTS invocation, or includes the
     * server's arguments if an error invocation came back instead.
     */
    @Throws(IOException::class)
    fun getContacts(credentials: Credentials.Authenticated, account: AccountId) : GetResponse<Contact> =
        findGetMethod(bodyOrException(apiCall(credentials, JmapRequestFactory.createContactsApiCall(account))), JmapMethod.GET_CONTACTS)

    /**
     * Same as above, but the factory limits the request to the given contact ids.
     */
    @Throws(IOException::class)
    fun getContacts(credentials: Credentials.Authenticated, account: AccountId, contactIds: List<ContactId>) : GetResponse<Contact> =
        findGetMethod(bodyOrException(apiCall(credentials, JmapRequestFactory.createContactsApiCall(account, contactIds))), JmapMethod.GET_CONTACTS)

    /**
     * state is handed to the factory so the server reports changes since that state; the result is
     * read from the CHANGES_CONTACTS invocation.
     */
    @Throws(IOException::class)
    fun getChangedContacts(credentials: Credentials.Authenticated, account: AccountId, state: String) : ChangesResponse<ContactId> =
        findChangesMethod(bodyOrException(apiCall(credentials, JmapRequestFactory.createContactChangesApiCall(account, state))), JmapMethod.CHANGES_CONTACTS)

    /**
     * Only the list is returned; state and notFound from the GET response are dropped.
     */
    @Throws(IOException::class)
    fun getMailboxes(credentials: Credentials.Authenticated): List<MailBoxData> =
        findGetMethod<MailBoxData>(getMailboxes(credentials, JmapRequestFactory.createMailboxesApiCall(credentials.accountId)), JmapMethod.GET_MAILBOX).list

    @Throws(IOException::class)
    fun getSortedMailboxes(credentials: Credentials.Authenticated) : Pair<List<MailBoxData>, List<MailboxId>> {
        // A single request carries both the mailbox query and the mailbox get, so both invocations
        // are read from this one MethodResponses.
        val bodyOrException = getMailboxes(credentials, JmapRequestFactory.createSortedMailboxesApiCall(credentials.accountId))
        val mailboxResult = findQueryMethod<MailboxId>(bodyOrException, JmapMethod.QUERY_MAILBOX)
        val ids = mailboxResult.ids
        val mailboxesResults = findGetMethod<MailBoxData>(bodyOrException, JmapMethod.GET_MAILBOX)
        // first holds the mailbox data, second the ids from the query; for example, ids [b, a]
        // with list [a, b] lets callers order the data by ids.
        return Pair(mailboxesResults.list, ids)
    }


    @Throws(IOException::class)
    fun pinMessage(credentials: Credentials.Authenticated, emailId: EmailId) {
        bodyOrException(apiCall(credentials, JmapRequestFactory.createPinEmailApiCall(credentials.accountId, emailId)))
    }

    @Throws(IOException::class)
    fun moveMessageAll(toMailBox: MailboxId, credentials: Credentials.Authenticated, emailId: EmailId) {
        bodyOrException(apiCall(credentials, JmapRequestFactory.createMoveEmailApiCall(toMailBox, credentials.accountId, emailId)))
    }

    /**
     * The map is passed unchanged to the factory, one Boolean per mailbox id.
     */
    @Throws(IOException::class)
    fun moveMailboxes(newMailboxes: Map<MailboxId, Boolean>, credentials: Credentials.Authenticated, emailId: EmailId) {
        bodyOrException(apiCall(credentials, JmapRequestFactory.createMoveMailboxesApiCall(newMailboxes, credentials.accountId, emailId)))
    }

    @Throws(IOException::class)
    fun markMessageRead(credentials: Credentials.Authenticated, emailId: EmailId) {
        bodyOrException(apiCall(credentials, JmapRequestFactory.createMarkEmailReadApiCall(credentials.accountId, emailId)))
    }

    @Throws(IOException::class)
    fun getEmailChanges(credentials: Credentials.Authenticated, emailIdList: List<EmailId> ) : List<EmailData> =
        findGetMethod<EmailData>(bodyOrException(apiCall(credentials, JmapRequestFactory.createEmailChangesApiCall(
            credentials.accountId, emailIdList))), JmapMethod.GET_EMAIL).list

    /**
     * No credentials are sent; the configurator endpoint is not swapped by updateApiEndpoints.
     */
    @Throws(IOException::class)
    fun getConfigurator(url: String) : Configurator =
        bodyOrException(configuratorEndpoint.value.getConfigurator(url).execute())

    @Throws(IOException::class)
    fun downloadFile(url: String) : ResponseBody =
        bodyOrException(blobApi.value.downloadFile(url).execute())

    @Throws(IOException::class)
    fun uploadFile(credentials: Credentials.Authenticated, url: String, body: RequestBody) : UploadFileResponse {
        val execute = blobApi.value.uploadFile(url, body, credentials.cookies, authHeader(credentials),
            credentials.uParam.rawValue).execute()
        val bodyResponse = bodyOrException(execute)
        // 200 is fixed because bodyOrException returns only on success; string() reads the whole
        // body and closes it.
        return UploadFileResponse(200, bodyResponse.string())
    }

    fun updateApiEndpoints(api: Lazy<JmapJSONEndpoints>, blobApi: Lazy<JmapBlobEndpoints>) {
        this.api = api
        this.blobApi = blobApi
    }
    @Throws(IOException::class)
    fun getPreferences(credentials: Credentials.Authenticated) =
        Preferences(findGetMethod<UserPreferencesData>(bodyOrException(apiCall(credentials, JmapRequestFactory.createPreferencesApiCall(credentials.accountId))), JmapMethod.GET_USER_PREFERENCES).list.first())


    companion object {
        const val TAG = "JmapApiService"
    }
}

/**
 * For a session token abc this yields "Bearer abc".
 */
internal fun authHeader(credentials: Credentials.Authenticated) = "Bearer ".plus(credentials.sessionToken)

/**
 * A 2xx with a null body throws with emptyResponse true and no error body; any other status throws
 * with emptyResponse false and the error body attached.
 */
fun <T> bodyOrException(response: Response<T>): T = with(response) {
    if (isSuccessful) {
        body()
            ?: throw JmapApiException(code(), true, message(), null)
    } else {
        // The errorBody object is logged as is, so its content is not read here and stays
        // available.
        Log.e("JmapApiService", "Jmap error: code=${code()}, message=${message()}, body=${errorBody()}")

        throw JmapApiException(code(), false, message(), errorBody())
    }
}

internal fun <T> findChangesMethod(responses: MethodResponses, method: JmapMethod): ChangesResponse<T> =
    responses.findMethod(method) ?: throw JsonDataException("${method.methodName} CHANGES did not result in a Changes method response")

internal fun <T> findGetMethod(responses: MethodResponses, method: JmapMethod): GetResponse<T> =
    responses.findMethod(method) ?: throw JsonDataException("${method.methodName} GET did not result in a Get method response")

internal fun <T> findQueryMethod(responses: MethodResponses, method: JmapMethod): QueryResponse<T> =
    responses.findMethod(method) ?: throw JsonDataException("${method.methodName} QUERY did not result in a Get method response")

/**
 * Matches on the first invocation whose name equals method, so later duplicates are ignored. When
 * none matches, an ERROR invocation takes priority in the thrown message.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> MethodResponses.findMethod(method: JmapMethod): T? {
    val invocation = methodResponses.firstOrNull { it.name == method }
    if (invocation == null) {
        val error = methodResponses.firstOrNull { it.name == JmapMethod.ERROR }
        if (error != null) {
            throw JsonDataException("${method.methodName} JMAP call threw error: ${error.arguments}")
        } else {
            throw JsonDataException("Cannot find ".plus(method.methodName))
        }
    }

    // The cast is unchecked because T is erased, so a wrong T only fails later where the value is
    // used; null arguments throw here.
    return invocation.arguments as T?
        ?: throw JsonDataException("${method.methodName} response has empty or invalid arguments: ${invocation.arguments}")
}
