/*
 * Builds Retrofit service interfaces for one API base URL, wrapped in Lazy so nothing is built
 * until first use. Each service gets its own Retrofit instance from createRetrofit. The
 * configurator and JSON services use the JSON client, and the blob service uses the blob client.
 */
package app.network2

import app.network.AppLogger
import app.network.UnexpectedError
import com.syredor.jmap.api.ConfiguratorEndpoint
import com.syredor.jmap.api.JmapBlobEndpoints
import com.syredor.jmap.api.JmapJSONEndpoints
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import preferences.MoshiProvider
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import util.Extensions

class ApiEndpointFactory(
    val devicePreferenceStore: MoshiProvider,
    private val moshi: Moshi,
    private val okHttpJSONClient: OkHttpClient,
    private val okHttpBlobClient: OkHttpClient,
) {

    /**
     * Because each build runs inside lazy, a bad apiUrl throws only when that endpoint's value is
     * first read, not here.
     */
    fun createEndpoints(apiUrl: String): LazyEndpoints {
        return LazyEndpoints(
            configurator = lazy { createRetrofit(apiUrl, okHttpJSONClient).create(ConfiguratorEndpoint::class.java) },
            api = lazy { createRetrofit(apiUrl, okHttpJSONClient).create(JmapJSONEndpoints::class.java) },
            blobApi = lazy { createRetrofit(apiUrl, okHttpBlobClient).create(JmapBlobEndpoints::class.java) },
        )
    }

    fun createRetrofit(apiUrl: String, client: OkHttpClient): Retrofit {
        return try {
            // Scalars is registered first so String and primitive bodies are handled as plain text
            // before Moshi is tried; withNullSerialization writes null properties instead of
            // dropping them.
            Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(moshi).withNullSerialization())
                .baseUrl(apiUrl)
                .client(client)
                .build()
        } catch (e: IllegalArgumentException) {
            // baseUrl rejects a malformed URL or a path without a trailing slash; the failure is
            // logged, then rethrown.
            AppLogger.logErrorWithExtras(UnexpectedError("Bad apiUrl: $apiUrl"), null, Extensions.logTag(this), e)
            throw e
        }
    }
}
