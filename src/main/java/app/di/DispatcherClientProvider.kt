/*
 * Builds an OkHttpClient from the upstream builder with a fresh Dispatcher capped at three
 * concurrent requests.
 */
package app.di

import injection.Provider
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import preconditions.checkNotNullValue

class DispatcherClientProvider(appHolder: ApplicationHolder, val dependency: Provider) :
    Provider {
    override fun get(): Any {
        val builder = dependency.get() as OkHttpClient.Builder
        val dispatcher = Dispatcher()
        dispatcher.maxRequests = 3
        // The dispatcher is set on the builder object returned by the dependency, so that object
        // is changed before build.
        builder.dispatcher(dispatcher)
        return builder.build()
            .checkNotNullValue()
    }
}
