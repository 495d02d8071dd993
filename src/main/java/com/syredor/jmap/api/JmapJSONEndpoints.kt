/*
 * Posts one JMAP request batch to the base URL and returns its method responses; Retrofit omits
 * the u query when it is null.
 */
package com.syredor.jmap.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface JmapJSONEndpoints {
    @POST("./")
    fun api(@Header("Cookie") cookies: String,
            @Header("Authorization") auth: String,
            @Query("u") uParam: String?,
            @Body apiCall: Request): Call<MethodResponses>
}
