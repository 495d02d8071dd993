package com.syredor.jmap.api

import android.util.Log
import com.syredor.jmap.models.core.Credentials
import com.squareup.moshi.t_2
import retrofit2.Response

/**
 * Builds the Authorization value, e.g. token "abc" gives "Bearer abc".
 */
internal fun Credentials.Authenticated.authHeader() = "Bearer ".plus(sessionToken)

fun <T> Response<T>.bodyOrException(): T {
    // Any status outside 200..299 goes to the else branch and throws with isJmapApiIssue false and
    // the error body attached.
    if (isSuccessful) {
        // A 2xx reply with no body still throws, flagged as a JMAP issue with no error body.
        return body()
            ?: throw JmapApiException(code(), isJmapApiIssue = true, message = message(), errorBody = null)
    } else {
        Log.e("JmapApiService", "Jmap error: code=${code()}, message=${message()}, body=${errorBody()}")

        throw JmapApiException(code(), isJmapApiIssue = false, message = message(), errorBody = errorBody())
    }
}

internal fun <T> MethodResponses.findChangesMethod(method: JmapMethod): ChangesResponse<T> =
    findMethod(method) ?: throw t_2("${method.methodName} CHANGES did not result in a Changes method response")

internal fun <T> MethodResponses.findGetMethod(method: JmapMethod): GetResponse<T> =
    findMethod(method) ?: throw t_2("${method.methodName} GET did not result in a Get method response")

internal fun <T> MethodResponses.findQueryMethod(method: JmapMethod): QueryResponse<T> =
    findMethod(method) ?: throw t_2("${method.methodName} QUERY did not result in a Get method response")

@Suppress("UNCHECKED_CAST")
private fun <T> MethodResponses.findMethod(method: JmapMethod): T? {
    // Only the first response for the method is used; later ones with the same name are ignored.
    val invocation = methodResponses.firstOrNull { it.name == method }
    if (invocation == null) {
        // With no match, the arguments of an "error" response go into the thrown message.
        val error = methodResponses.firstOrNull { it.name == JmapMethod.ERROR }
        if (error != null) {
            throw t_2("${method.methodName} JMAP call threw error: ${error.arguments}")
        } else {
            throw t_2("Cannot find ".plus(method.methodName))
        }
    }

    // The cast is unchecked under erasure, so a wrong argument type shows up where the caller
    // reads it, not here.
    return invocation.arguments as T?
        ?: throw t_2("${method.methodName} response has empty or invalid arguments: ${invocation.arguments}")
}
