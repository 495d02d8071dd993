/*
 * Builds an OkHttpClient from the upstream builder as it is, without adding a dispatcher limit.
 */
package app.di

import injection.Provider
import okhttp3.OkHttpClient
import preconditions.checkNotNullValue

class HttpClientProvider(appHolder: ApplicationHolder, val dependency: Provider) :
    Provider {
    override fun get(): Any {
        return (dependency.get() as OkHttpClient.Builder).build().checkNotNullValue()
    }
}
