/*
 * Creates an OkHttpClient.Builder rather than a built client, carrying a user-agent interceptor, a
 * disk cache, optional full-body logging and ten-second connect and read timeouts, for other
 * providers to finish.
 */
package app.di

import app.config.FeatureFlags
import injection.Provider
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.io.File
import java.util.concurrent.TimeUnit

class HttpClientBuilderProvider(
    val appHolder: ApplicationHolder,
    val userAgentProvider: ValueProvider
) : Provider {
    override fun get(): Any {
        val builder = OkHttpClient.Builder().addInterceptor(
            UserAgentInterceptor(
                (userAgentProvider.get() as String)
            )
        )
        // The limit is 100000000 bytes, about 100 MB, kept in the okhttpCache subfolder of the
        // app's cache directory.
        builder.cache(Cache(File(appHolder.app.cacheDir, "okhttpCache"), 100000000L))
        // The !! throws when the loggingEnabled flag holds no value.
        if (FeatureFlags.loggingEnabled.value!!) {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BODY
            // Keep credentials out of the request log.
            interceptor.redactHeader("Authorization")
            builder.addInterceptor(interceptor)
        }
        return builder.connectTimeout(10000L, TimeUnit.MILLISECONDS)
            .readTimeout(10000L, TimeUnit.MILLISECONDS)
    }
}
