/*
 * Holds the application's providers as lateinit fields. Reading one before it is assigned throws
 * UninitializedPropertyAccessException. The role-named getters return either a field itself or a
 * small javax.inject.Provider that casts the field's value, and several roles resolve to the same
 * provider.
 */
package app.di

import app.settings.AppSettings
import com.squareup.moshi.Moshi
import inject.MoshiProvider
import injection.Provider

/**
 * The application's dependency graph: SyredorApplication fills these provider fields in onCreate.
 */
class AppComponent {
    lateinit var moshiProvider: MoshiProvider<Moshi>
    lateinit var preferenceProvider: MoshiProvider<AppSettings>
    lateinit var dependentService0: Provider
    lateinit var useCase1: Provider
    lateinit var value2: ValueProvider
    lateinit var appService2: MoshiProvider<Any>
    lateinit var appService3: MoshiProvider<Any>
    lateinit var appService4: MoshiProvider<Any>
    lateinit var appService5: MoshiProvider<Any>
    lateinit var appService6: MoshiProvider<Any>
    lateinit var appService7: MoshiProvider<Any>
    lateinit var appService8: MoshiProvider<Any>
    lateinit var appService9: MoshiProvider<Any>
    lateinit var componentFactory: MoshiProvider<Any>
    lateinit var componentFactory2: MoshiProvider<Any>
    lateinit var dependency0: MoshiProvider<Any>
    lateinit var dependency1: MoshiProvider<Any>
    lateinit var dependency2: MoshiProvider<Any>
    lateinit var dependency3: MoshiProvider<Any>
    lateinit var dependency4: MoshiProvider<Any>
    lateinit var dependency7: MoshiProvider<Any>
    lateinit var dependency8: MoshiProvider<Any>
    lateinit var dependentService1: MoshiProvider<Any>
    lateinit var dependentService2: MoshiProvider<Any>
    lateinit var feature2: MoshiProvider<Any>
    lateinit var feature3: MoshiProvider<Any>
    lateinit var hints: MoshiProvider<Any>
    lateinit var httpClient: MoshiProvider<Any>
    lateinit var httpClientBuilder: MoshiProvider<Any>
    lateinit var jsonAdapterFactory: MoshiProvider<Any>
    lateinit var jsonPrefDelegate: MoshiProvider<Any>
    lateinit var multiDependency: MoshiProvider<Any>
    lateinit var pairedDependency0: MoshiProvider<Any>
    lateinit var pairedDependency1: MoshiProvider<Any>
    lateinit var serviceGraph: MoshiProvider<Any>
    lateinit var storage: MoshiProvider<Any>
    lateinit var systemService0: MoshiProvider<Any>
    lateinit var systemService1: MoshiProvider<Any>
    lateinit var systemService3: MoshiProvider<Any>
    lateinit var useCase0: MoshiProvider<Any>
    lateinit var useCase2: MoshiProvider<Any>
    lateinit var useCase3: MoshiProvider<Any>
    lateinit var useCaseProvider2: MoshiProvider<Any>
    lateinit var value1: MoshiProvider<Any>
    lateinit var value3: MoshiProvider<Any>
    lateinit var value4: MoshiProvider<Any>

    /**
     * These getters return the underlying field itself, so callers share its instance and scoping.
     */
    val accountRepositoryProvider get() = jsonAdapterFactory
    val sessionComponentProvider get() = multiDependency
    val notificationRepositoryProvider get() = serviceGraph
    val serviceHolderProvider get() = componentFactory2
    val contactSyncRepositoryProvider get() = useCase1
    // The lock screen base's injected fields, as the main screen's own injection reads them.
    val notificationManagerProvider get() = javax.inject.Provider { appService3.get() as android.net.ConnectivityManager }
    /**
     * Each read of these properties creates a new Provider. Its get casts the field's value and
     * throws ClassCastException on any other type.
     */
    val lockManagerProvider get() = javax.inject.Provider { appService6.get() as app.lock.LockAppUseCase }
    /**
     * Both this and analyticsProvider yield the AppSettings from preferenceProvider.
     */
    val sessionManagerProvider get() = javax.inject.Provider { preferenceProvider.get() }
    /**
     * Goes through lockGraph, which builds this component's LockGraph on first use and reuses it
     * afterwards.
     */
    val biometricManagerProvider get() = javax.inject.Provider { lockGraph.unlockAppUseCase.get() }
    val analyticsProvider get() = javax.inject.Provider { preferenceProvider.get() }
    val jobSchedulerProvider get() = systemService3
    /**
     * These three return preferenceProvider itself, not a wrapper around it.
     */
    val settingsProvider get() = preferenceProvider
    val devicePreferenceStoreProvider get() = preferenceProvider
    val sharedPreferenceStoreProvider get() = preferenceProvider
    /**
     * Both names return the same useCaseProvider2.
     */
    val viewModelFactory get() = useCaseProvider2
    val viewModelFactoryProvider get() = useCaseProvider2
    // The web view's user agent: its app part is the string value2 builds.
    val userAgentProvider get() = javax.inject.Provider { UserAgent(value2.get() as String) }

    /** The app's part of the user agent, "Syredor/android/<version>/<SDK>". */
    class UserAgent(val suffix: String)

    /**
     * Function form of the moshiProvider field, for callers that use a method.
     */
    fun moshiProvider(): MoshiProvider<Moshi> = moshiProvider
}
