package com.syredor.jmap.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit interface for JMAP API endpoints.
 */
internal interface JmapApiEndpoints {

    /**
     * Executes a JMAP API request.
     */
    @POST("./")
    fun api(
        @Header("Cookie") cookies: String,
        @Header("Authorization") auth: String,
        @Query("u") uParam: String,
        @Body apiCall: Request
    ): Call<MethodResponses>

    /**
     * Downloads a file from the given URL.
     */
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>

    /**
     * Uploads a file to the given URL.
     */
    @POST
    fun uploadFile(
        @Url url: String,
        @Body file: RequestBody,
        @Header("Cookie") cookies: String,
        @Header("Authorization") auth: String,
        @Query("u") uParam: String
    ): Call<ResponseBody>
}
