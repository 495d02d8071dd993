/*
 * Builds the app-wide dependency graph at process start, keeps this instance reachable through the
 * companion, and sets up logging, time-zone rules, crash reporting and a coroutine callback from
 * the stored settings. onCreate wires the providers into an AppComponent first, then keeps lazy
 * wrappers over the settings and Moshi providers, and sets the component and instance before any
 * platform call. The settings object read next decides the breadcrumb log level and the device id,
 * and outside debug mode it also decides the Sentry environment and user. onTerminate undoes the
 * shared state: it clears the lock time, cancels the companion's coroutine scope and disposes the
 * held disposables.
 */
package com.syredor.app.application

import com.google.firebase.FirebaseApp
import android.app.Application
import com.syredor.jmap.models.core.Endpoint
import app.util.CommonUtils
import coroutines.AppScope
import bb.CoroutineScopes
import app.di.AppComponent
import app.di.AppServiceProvider
import app.di.ApplicationHolder
import app.di.DependentServiceProvider
import di.SyredorComponent
import app.di.FeatureProvider
import app.messaging.ComponentFactory
import di.MultiDependencyProvider
import services.ServiceGraphProvider
import app.di.DependencyProvider
import app.di.DispatcherClientProvider
import app.di.HttpClientBuilderProvider
import app.di.HttpClientProvider
import di.PairedDependencyProvider
import di.UseCaseProvider
import app.di.ValueProvider
import app.messaging.JsonPrefDelegate
import app.util.StorageUtils
import io.sentry.hints.i_2
import app.di.SystemServiceProvider
import disposables.Disposable
import features.FeatureFlags
import inject.MoshiProvider
import io.sentry.Sentry
import io.sentry.android.core.AndroidLogger
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import java.util.UUID
import com.squareup.moshi.Moshi
import json.MoshiFactory
import app.network.AppLogger
import logging.LogLevel
import app.network.UnexpectedError
import app.backend.SentryConfig
import org.threeten.bp.zone.ZoneRulesInitializer
import app.backend.CallbackAdapter
import app.backend.LambdaDispatcher
import app.background.ServiceFactory
import util.CoroutineUtils
import usecases.UseCaseProvider2
import app.settings.AppSettings
import threeten.ZoneRulesLoader
import threeten.ZoneRulesSetup
import util.Extensions

class SyredorApplication : Application() {
    /**
     * Kept for the whole process and disposed in onTerminate.
     */
    val disposables = Disposable()

    /**
     * Null until onCreate assigns the lazy settings wrapper; onCreate throws if it is still null
     * when read.
     */
    var preferencesProvider: MoshiProvider<AppSettings>? = null

    var initialized: Boolean = false

    /** Set when every screen but the main one should close on its next resume. */
    var shouldFinishActivities: Boolean = false

    /**
     * Nullable, but it starts at 0 and onTerminate sets it back to 0; the setter logs every
     * assignment, including that reset, before storing the value.
     */
    var lastLockedTime: Long? = 0L
        set(value) {
            AppLogger.logInfo(Extensions.logTag(this), "Setting lastLockedTime to $value")
            field = value
        }

    /**
     * Set when the app lock can no longer be passed: the main screen then turns the lock off and
     * has the user sign in again. Not the lock's due state (LockedStateCheck): the main screen
     * reads it at resume before its unlock has run, and would turn off every lock that comes due.
     */
    var isLocked: Boolean = false

    /**
     * Set once in onCreate; reading it, or calling the three accessors below, before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var syredorComponent: SyredorComponent

    /**
     * Holds the lazy wrapper over the graph's Moshi provider, typed with a star, so moshiProvider
     * has to cast it back.
     */
    lateinit var moshi: MoshiProvider<*>

    /**
     * component, getComponent and generatedComponent all return the same graph, typed as
     * AppComponent.
     */
    fun component(): AppComponent = syredorComponent

    fun getComponent(): AppComponent = syredorComponent

    fun generatedComponent(): AppComponent = syredorComponent

    /**
     * The cast is unchecked: it is right only because onCreate stores a wrapper built from
     * injector.moshiProvider, and a wrong type would surface only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun moshiProvider(): MoshiProvider<Moshi> = moshi as MoshiProvider<Moshi>

    fun moshi(): MoshiProvider<Moshi> = moshiProvider()

    override fun onCreate() {
        // Build the dependency graph
        val module = ApplicationHolder(this)
        // Each provider below takes earlier component fields as arguments, so a line has to stay
        // below every line that assigns what it reads; moving it up would pass a field that is not
        // set yet. Most are wrapped with MoshiProvider.provider, but value2, dependentService0 and
        // useCase1 are stored unwrapped.
        val component = AppComponent()
        component.moshiProvider = MoshiProvider.provider(MoshiFactory(module, 13))
        component.preferenceProvider = MoshiProvider.provider(FeatureProvider(module, component.moshiProvider, 4))
        component.appService7 = MoshiProvider.provider(AppServiceProvider(module, 7))
        component.dependency3 = MoshiProvider.provider(DependencyProvider(module, component.appService7, 3))
        component.dependency4 = MoshiProvider.provider(DependencyProvider(module, component.appService7, 4))
        component.systemService1 = MoshiProvider.provider(SystemServiceProvider(module, 1))
        // feature0, systemService4, dispatcherClient and the other locals feed only the providers
        // built from them and are not kept on the component.
        val feature0 = MoshiProvider.provider<Any>(FeatureProvider(module, component.systemService1, 0))
        component.jsonPrefDelegate = MoshiProvider.provider(
                JsonPrefDelegate(8, module, component.preferenceProvider, component.systemService1, feature0))
        component.dependency7 = MoshiProvider.provider(DependencyProvider(module, component.appService7, 7))
        component.dependentService2 = MoshiProvider.provider(
                DependentServiceProvider(module, component.appService7, component.systemService1, 2))
        val systemService4 = MoshiProvider.provider<Any>(SystemServiceProvider(module, 4))
        component.value2 = ValueProvider(module, systemService4, 2)
        component.httpClientBuilder = MoshiProvider.provider(HttpClientBuilderProvider(module, component.value2))
        component.httpClient = MoshiProvider.provider(HttpClientProvider(module, component.httpClientBuilder))
        val dispatcherClient = MoshiProvider.provider<Any>(DispatcherClientProvider(module, component.httpClientBuilder))
        component.useCase2 = MoshiProvider.provider(
                UseCaseProvider(module, component.preferenceProvider, component.httpClient, dispatcherClient, component.moshiProvider, 2))
        component.dependentService1 = MoshiProvider.provider(
                DependentServiceProvider(module, component.useCase2, component.preferenceProvider, 1))
        component.dependency0 = MoshiProvider.provider(DependencyProvider(module, component.appService7, 0))
        component.useCase3 = MoshiProvider.provider(
                UseCaseProvider(module, component.preferenceProvider, component.dependentService1, component.dependency0, component.dependentService2, 3))
        component.dependency1 = MoshiProvider.provider(DependencyProvider(module, component.appService7, 1))
        val appService0 = MoshiProvider.provider<Any>(AppServiceProvider(module, 0))
        component.dependentService0 = DependentServiceProvider(module, component.preferenceProvider, appService0, 0)
        component.useCase0 = MoshiProvider.provider(
                UseCaseProvider(module, component.appService7, component.preferenceProvider, component.dependency0, component.dependentService2, 0))
        val feature1 = MoshiProvider.provider<Any>(FeatureProvider(module, component.preferenceProvider, 1))
        component.pairedDependency1 = MoshiProvider.provider(
                PairedDependencyProvider(module, component.preferenceProvider, feature1, 1))
        component.componentFactory = MoshiProvider.provider(
                ComponentFactory(module, component.preferenceProvider, component.dependentService0, component.useCase0,
                        component.dependency4, component.pairedDependency1))
        component.serviceGraph = MoshiProvider.provider(
                ServiceGraphProvider(module, component.preferenceProvider, component.dependency3, component.dependency4,
                        component.jsonPrefDelegate, component.dependency7, component.dependentService2,
                        component.systemService1, component.useCase3, component.dependency1, component.componentFactory))
        component.systemService0 = MoshiProvider.provider(SystemServiceProvider(module, 0))
        component.appService5 = MoshiProvider.provider(AppServiceProvider(module, 5))
        component.appService2 = MoshiProvider.provider(AppServiceProvider(module, 2))
        component.appService8 = MoshiProvider.provider(AppServiceProvider(module, 8))
        component.appService9 = MoshiProvider.provider(AppServiceProvider(module, 9))
        val dependency5 = MoshiProvider.provider<Any>(DependencyProvider(module, component.preferenceProvider, 5))
        component.multiDependency = MoshiProvider.provider(
                MultiDependencyProvider(module, component.serviceGraph, component.systemService0, component.preferenceProvider,
                        component.appService5, component.appService2, component.appService8, component.dependentService1,
                        component.useCase2, component.value2, component.componentFactory, component.pairedDependency1,
                        component.appService9, dependency5))
        component.jsonAdapterFactory = MoshiProvider.provider(DependencyProvider(module, component.multiDependency, 6))
        val appService1 = MoshiProvider.provider<Any>(AppServiceProvider(module, 1))
        component.useCase1 = UseCaseProvider(module, component.preferenceProvider, component.dependentService1,
                component.dependentService0, appService1, 1)
        component.systemService3 = MoshiProvider.provider(SystemServiceProvider(module, 3))
        component.appService3 = MoshiProvider.provider(AppServiceProvider(module, 3))
        component.appService6 = MoshiProvider.provider(AppServiceProvider(module, 6))
        component.feature2 = MoshiProvider.provider(FeatureProvider(module, component.preferenceProvider, 2))
        component.hints = MoshiProvider.provider(i_2(module, 13))
        component.pairedDependency0 = MoshiProvider.provider(
                PairedDependencyProvider(module, component.feature2, component.hints, 0))
        val systemService2 = MoshiProvider.provider<Any>(SystemServiceProvider(module, 2))
        component.dependency8 = MoshiProvider.provider(DependencyProvider(module, systemService2, 8))
        component.dependency2 = MoshiProvider.provider(DependencyProvider(module, component.dependency8, 2))
        component.value4 = MoshiProvider.provider(ValueProvider(module, component.dependency8, 4))
        component.appService4 = MoshiProvider.provider(AppServiceProvider(module, 4))
        component.value1 = MoshiProvider.provider(ValueProvider(module, component.preferenceProvider, 1))
        component.value3 = MoshiProvider.provider(ValueProvider(module, component.jsonAdapterFactory, 3))
        component.storage = MoshiProvider.provider(
                StorageUtils(12, module, component.preferenceProvider, component.useCase2, component.dependentService1))
        val value0 = MoshiProvider.provider<Any>(ValueProvider(module, component.hints, 0))
        // Its twelve inputs are set field by field here, not passed to a constructor, and all are
        // in place before it is wrapped and stored.
        val useCases = UseCaseProvider2(0)
        useCases.multiDependency = component.multiDependency
        useCases.dependentService0 = component.dependentService0
        useCases.useCase1 = component.useCase1
        useCases.preferenceProvider = component.preferenceProvider
        useCases.dependency2 = component.dependency2
        useCases.value4 = component.value4
        useCases.appService4 = component.appService4
        useCases.value1 = component.value1
        useCases.value3 = component.value3
        useCases.storage = component.storage
        useCases.pairedDependency0 = component.pairedDependency0
        useCases.value0 = value0
        component.useCaseProvider2 = MoshiProvider.provider(useCases)
        component.componentFactory2 = MoshiProvider.provider(
                ComponentFactory(module, component.multiDependency, component.appService5, component.useCase1,
                        component.moshiProvider, 2))
        // Published only after the whole graph is built, so the accessors never hand out a
        // half-wired component.
        syredorComponent = component

        val injector = syredorComponent as AppComponent
        // Only these two lazy wrappers are kept; the one over jsonAdapterFactory is built and then
        // dropped.
        preferencesProvider = MoshiProvider.lazy(injector.preferenceProvider)
        moshi = MoshiProvider.lazy(injector.moshiProvider)
        MoshiProvider.lazy(injector.jsonAdapterFactory)

        // Set before super.onCreate and the calls that follow, so anything they reach through the
        // companion already sees this instance.
        instance = this

        super.onCreate()
        // The manifest's FirebaseInitProvider has started FirebaseApp on a device, and this returns
        // it; a host that creates no content providers at start gets it here.
        FirebaseApp.initializeApp(this)

        // getAndSet reads the old flag and sets it in one step, so only the first run in the
        // process installs the loader, and a second onCreate leaves the installed initializer
        // alone.
        if (!ZoneRulesSetup.initialized.getAndSet(true)) {
            ZoneRulesInitializer.setInitializer(ZoneRulesLoader(this))
        }

        AppLogger.logInfo(Extensions.logTag(this), "Retrieving preferences")

        val provider = preferencesProvider

        // The property is copied to a local so it can be null-checked; a null stops start-up, with
        // the error reported through AppLogger before the RuntimeException is thrown.
        if (provider == null) {
            val e = RuntimeException("Unable to inject preferences")
            AppLogger.logException(UnexpectedError("Unable to inject preferences"), Extensions.logTag(this), e)
            throw e
        }

        val preferences = provider.get()

        val level: String = preferences.loggingLevel
        // Maps the stored level to the lowest breadcrumb level kept: "errors" gives ERROR, "all"
        // gives INFO, and any other value, such as a mistyped one, gives null.
        AppLogger.breadcrumbMinLevel = when (level) {
            "errors" -> LogLevel.ERROR
            "all" -> LogLevel.INFO
            else -> null
        }

        AppLogger.logInfo(Extensions.logTag(this), "Preferences retrieved successfully")

        //Create device id if it was not set
        if (preferences.deviceId.isEmpty()) {
            // Runs only while no id is stored, so the first start writes a random UUID, and later
            // starts reuse that id for the log line and the Sentry user below.
            preferences.deviceId = UUID.randomUUID().toString()
        }

        CommonUtils.logMessage("DeviceId: ", preferences.deviceId, Extensions.logTag(this))

        //Start Sentry
        val isDebugMode = FeatureFlags.isDebugMode
        // In debug mode Sentry is not started, and no user is set.
        if (!isDebugMode) {
            val endpoint: Endpoint? = preferences.findSelectedEndpoint()
            // Null when no endpoint is selected; otherwise the endpoint's name becomes the Sentry
            // environment.
            val environment: String? = endpoint?.name
            val deviceId: String = preferences.deviceId
            SentryAndroid.init(this, AndroidLogger(), SentryConfig(environment, 0))
            val user = User()
            // The device id, not an account, identifies the Sentry user, so all reports from one
            // install carry the same id.
            user.id = deviceId
            Sentry.setUser(user)
        }
        //End Sentry

        CoroutineUtils.callback = CallbackAdapter(LambdaDispatcher(this, 0), 0)
    }

    /**
     * The platform calls this only in emulated processes, not on production devices, so the resets
     * below are not a dependable shutdown path.
     */
    override fun onTerminate() {
        super.onTerminate()
        // Goes through the logging setter, so the reset appears in the log.
        lastLockedTime = 0
        // coroutineScope is lazy, so if nothing has used it yet, this first access creates the
        // scope only to cancel it.
        CoroutineScopes.cancel(coroutineScope)
        disposables.dispose()
    }

    companion object {
        /**
         * Assigned in onCreate and not cleared here; null only before onCreate has run.
         */
        var instance: SyredorApplication? = null
        /**
         * Created on first access and shared by the whole process; the cast throws if
         * ServiceFactory returns something other than an AppScope.
         */
        val coroutineScope: AppScope by lazy { ServiceFactory(4)() as AppScope }
    }
}
