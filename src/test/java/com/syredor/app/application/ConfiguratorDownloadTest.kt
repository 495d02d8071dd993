package com.syredor.app.application

import app.di.ApplicationHolder
import app.di.DependentServiceProvider
import app.di.UseCaseProvider
import com.syredor.jmap.api.JmapApiService
import inject.MoshiProvider
import mailserver.JmapServer
import mailserver.MailStore
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import javax.inject.Provider

@RunWith(RobolectricTestRunner::class)
class ConfiguratorDownloadTest {
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))

    @After
    fun stop() = server.close()

    /**
     * J8 (its download and store; the refresh task itself is out of the build with WebViewActivity):
     * the configurator_url and apiUrl settings point the app's JMAP service at this machine, and the
     * downloaded endpoints replace the bundled ones.
     */
    @Test
    fun configuratorComesFromTheConfiguredAddressAndIsStored() {
        val app = RuntimeEnvironment.getApplication() as SyredorApplication
        val component = app.component()
        val settings = component.preferenceProvider.get()
        settings.apiUrl = server.apiUrl
        settings.prefs.edit().putString("configurator_url", server.configuratorUrl).commit()

        val module = ApplicationHolder(app)
        val client = MoshiProvider.provider<OkHttpClient>(Provider { OkHttpClient() })
        val endpoints = MoshiProvider.provider<Any>(
            UseCaseProvider(module, component.preferenceProvider, client, client, component.moshiProvider, 2))
        val jmap = DependentServiceProvider(module, endpoints, component.preferenceProvider, 1).get() as JmapApiService

        settings.internalConfigData = jmap.getConfigurator(settings.configuratorUrl)
        settings.backend = "production"

        assertEquals("/mobile/config.json", server.calls.single().path)
        assertEquals("${server.baseUrl}/mail/", settings.activeEndpoint.appUrl)
    }
}
