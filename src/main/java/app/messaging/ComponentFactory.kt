package app.messaging

import android.content.SharedPreferences
import android.media.MediaCodec
import android.text.TextUtils
import android.util.Log
import androidx.media2.exoplayer.external.source.TrackGroupArray
import app.account.SessionComponent
import app.backend.ServiceHolder
import codec.CryptoInfoAdapter
import com.squareup.moshi.Moshi
import common.DependencyException
import androidx.media2.exoplayer.external.util.Util as ExoUtil
import components.ComponentContainer
import components.ComponentDefinition
import components.Dependency
import components.NoOpPublisher
import config.ConfigProvider
import constants.Constants
import app.di.ApplicationHolder
import events.PublisherComponent
import factory.Factory
import inject.DelegateFactory
import injection.Provider
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import jobs.ExecutorJobScheduler
import app.push.cache.LogOutUseCase
import app.network.SecretBoxCipher
import observable.ValueCallback
import observable.ValueListener
import playback.MediaSourceInfo
import providers.LazyProvider
import query.QuerySource
import scheduling.EventSource
import state.StateObserver
import storage.FileStorage
import tasks.TaskRunner

/**
 * Multi-purpose holder; [kind] tells which constructor filled the fields and what [get] builds.
 */
class ComponentFactory : Provider, ComponentContainer, EventSource {
    /**
     * Records which constructor filled the object: 0 queue, 1 log-out factory, 3 flags, 4
     * dependency container, 5 observable state, 6 tracks, 8 crypto info, and the first constructor
     * takes any value. get() builds a LogOutUseCase for 1, a ServiceHolder for 2 and an
     * ExecutorJobScheduler for every other value.
     */
    var kind:Int=0
    /**
     * Meaning depends on kind: a factory or module, the preferences, the set of directly declared
     * dependencies, the state map, the first flag or the media source info.
     */
    var source: Any? = null
    /**
     * Holds a factory, the set of dependencies allowed as providers, the preference key, the first
     * value or the track groups, depending on kind.
     */
    var key: Any? = null
    /**
     * Holds a factory, the set-injected direct dependencies, the queue separator, a listener map,
     * the second value or the track flags, depending on kind.
     */
    var separator: Any? = null
    /**
     * Assigned exactly once by each constructor: a factory or provider, the allowed set-provider
     * dependencies, the queue, a listener map, the both-flags result, the CryptoInfo or a
     * per-group BooleanArray.
     */
    val items: Any?
    val delegate: Any?

    constructor(
        source: Any?,
        keyFactory: Factory<*>?,
        separatorFactory: Factory<*>?,
        itemsFactory: Factory<*>?,
        delegateFactory: Factory<*>?,
        kind: Int
    ) {
        // Factories are kept untyped and only cast inside get(), so a kind that does not match the
        // stored objects fails with a ClassCastException when get() runs, not here.
        this.kind=kind
        this.source=source
        key=keyFactory
        separator=separatorFactory
        items=itemsFactory
        delegate=delegateFactory
    }

    /**
     * Creates a factory for [LogOutUseCase]; [applicationHolder] is not kept.
     */
    constructor(
        applicationHolder:ApplicationHolder?,
        preferencesStoreProvider: Factory<*>?, // PreferencesStore.
        accountRepositoryProvider: Factory<*>?, // AccountRepository.
        clearAccountNotificationsUseCaseProvider: Factory<*>?,
        deleteNotificationChannelUseCaseProvider: Factory<*>?,
        updateAppShortcutsUseCaseProvider: Factory<*>?
    ) {
        // The five factories are stored in the order get() passes them to the LogOutUseCase
        // constructor.
        kind=1
        source=preferencesStoreProvider
        key=accountRepositoryProvider
        separator=clearAccountNotificationsUseCaseProvider
        items=deleteNotificationChannelUseCaseProvider
        delegate=updateAppShortcutsUseCaseProvider
    }

    override fun get(): Any {
        when(kind)
        {
            1->{
                // The first two dependencies are wrapped through DelegateFactory.of, while the
                // other three are cast straight to MoshiProvider; generic casts are unchecked, so
                // a wrong element type appears only when a value is used.
                val getPreferencesStore =
                    DelegateFactory.of<app.settings.AppSettings>(source as Factory<*>?)
                val getAccountRepository =
                    DelegateFactory.of<app.network.AccountFinder>(key as Factory<*>?)
                val getClearAccountNotificationsUseCase =
                    separator as inject.MoshiProvider<app.notification.AccountNotificationCleaner>
                val getDeleteNotificationChannelUseCase =
                    items as inject.MoshiProvider<app.notification.NotificationChannelDeleter>
                val getUpdateAppShortcutsUseCase =
                    delegate as inject.MoshiProvider<app.push.cache.UpdateAppShortcutsUseCase>
                return LogOutUseCase(
                    getPreferencesStore,
                    getAccountRepository,
                    getClearAccountNotificationsUseCase,
                    getDeleteNotificationChannelUseCase,
                    getUpdateAppShortcutsUseCase
                )
            }
            // Expects source to be an ApplicationHolder and the other fields Providers; key,
            // separator and delegate are resolved now, while items is handed over unresolved so
            // ServiceHolder decides when to call it.
            2->{
                val module=source as ApplicationHolder
                return ServiceHolder(
                    (key as Provider).get() as SessionComponent,
                    (separator as Provider).get() as SecretBoxCipher,
                    items as Provider,
                    (delegate as Provider).get() as Moshi,
                    module.app
                )
            }
            else->{
                // Each factory is asked once per get() call, in this order, and the results go
                // into a new ExecutorJobScheduler each time.
                val executor: Executor = (source as Factory<Executor>).get()
                val configProvider: ConfigProvider = (key as Factory<ConfigProvider>).get()
                val fileStorage: FileStorage = (separator as Factory<FileStorage>).get()
                val querySource: QuerySource = (items as Factory<QuerySource>).get()
                val taskRunner: TaskRunner = (delegate as Factory<TaskRunner>).get()
                return ExecutorJobScheduler(
                    executor, configProvider,
                    fileStorage, querySource, taskRunner
                )
            }
        }
    }

    /**
     * Creates a container restricted to the dependencies declared by a component.
     *
     * @param componentDefinition The [ComponentDefinition] for a Component.
     * @param componentContainer  [ComponentContainer] containing Dependencies of the
     * Component.
     */
    constructor(
        componentDefinition: ComponentDefinition,
        componentContainer: ComponentContainer?
    ) {
        // Dependency-container mode: each lookup method checks one of the sets built below before
        // forwarding to the wrapped container.
        kind=4

        // Answered by getDependency and getDependencyByKey.
        val requiredDeps: MutableSet<Dependency> = HashSet()
        val requiredSets: MutableSet<Dependency> =
            HashSet()
        // Filled by deferred dependencies, but no lookup in this class consults it.
        val deferredDeps: MutableSet<Dependency> = HashSet()
        // Direct set-injected dependencies, answered by getSetByKey.
        val setDeps: MutableSet<Dependency> = HashSet()
        // Answered by getProviderByKey and getProvider.
        val requiredProviders: MutableSet<Dependency> = HashSet()
        // type 0: direct, type 2: deferred; injection 2: set
        for (dep in componentDefinition.dependencies) {
            // Sorting example: type 0 with injection 2 goes to setDeps, type 0 otherwise to
            // requiredDeps, type 2 to deferredDeps whatever its injection, type 1 with injection 2
            // to requiredSets and type 1 otherwise to requiredProviders.
            val isRequired = dep.type == 0
            val dependency: Dependency = dep.dependency
            if (isRequired) {
                if (dep.injection == 2) {
                    setDeps.add(dependency)
                } else {
                    requiredDeps.add(dependency)
                }
            } else if (dep.type == 2) {
                deferredDeps.add(dependency)
            } else {
                if (dep.injection == 2) {
                    requiredSets.add(dependency)
                } else {
                    requiredProviders.add(dependency)
                }
            }
        }
        // A component that publishes events gets PublisherComponent added to its direct
        // dependencies, so getDependency accepts that class.
        if (!componentDefinition.publishedEvents.isEmpty()) {
            requiredDeps.add(Dependency.of(PublisherComponent::class.java))
        }
        // The sets are wrapped read-only, so the declared dependencies cannot change after
        // construction.
        source=Collections.unmodifiableSet(requiredDeps)
        key=Collections.unmodifiableSet(requiredProviders)
        Collections.unmodifiableSet(deferredDeps)
        separator=Collections.unmodifiableSet(setDeps)
        items=Collections.unmodifiableSet(requiredSets)
        // Every request that passes its check is forwarded to this outer container.
        delegate=componentContainer
    }
    /**
     * Rejects any class whose Dependency key is not in the direct set; for PublisherComponent the
     * request is still forwarded, but the caller receives a new NoOpPublisher in place of the
     * container's value.
     */
    override fun getDependency(dependencyClass: Class<*>): Any? {
        if (!(source  as Set<*>).contains(
                Dependency.of(
                    dependencyClass
                )
            )
        ) {
            // Every undeclared request in this class throws with code 7, and the message names the
            // requested kind of access.
            throw DependencyException(
                String.format(
                    "Attempting to request an undeclared dependency %s.",
                    dependencyClass
                ), 7
            )
        }
        val dependency = (delegate as ComponentContainer).getDependency(dependencyClass)
        return if (dependencyClass != PublisherComponent::class.java) {
            dependency
        } else {
            val publisherComponent = dependency as PublisherComponent?
            NoOpPublisher()
        }
    }

    /**
     * Same check as getDependency but with a ready key, and without the PublisherComponent
     * substitution, so the outer container's value is returned as is.
     */
    override fun getDependencyByKey(dependency: Dependency?): Any? {
        if (!(source  as Set<*>).contains(dependency)) {
            throw DependencyException(
                String.format("Attempting to request an undeclared dependency %s.", dependency),
                7
            )
        }
        return (delegate as ComponentContainer).getDependencyByKey(dependency)
    }

    /**
     * Builds the key with Dependency.of, so class lookups and key lookups share one check.
     */
    override fun getProvider(dependencyClass: Class<*>): LazyProvider<Any> {
        return getProviderByKey(Dependency.of(dependencyClass))
    }

    override fun getProviderByKey(dependency: Dependency?): LazyProvider<Any> {
        // Only type 1 dependencies without set injection pass; a direct dependency requested as a
        // Provider throws here.
        if (!(key  as Set<*>).contains(dependency)) {
            throw DependencyException(
                String.format(
                    "Attempting to request an undeclared dependency Provider<%s>.",
                    dependency
                ), 7
            )
        }
        return (delegate as ComponentContainer).getProviderByKey(dependency)
    }

    override fun getSetProviderByKey(dependency: Dependency?): LazyProvider<Set<Any>> {
        // items holds the type 1 set-injected dependencies.
        if (!(items as Set<*>).contains(dependency)) {
            throw DependencyException(
                String.format(
                    "Attempting to request an undeclared dependency Provider<Set<%s>>.", dependency
                ),
                7
            )
        }
        return (delegate as ComponentContainer).getSetProviderByKey(dependency)
    }

    override fun getSetByKey(dependency: Dependency?): Set<Any> {
        // separator holds the type 0 set-injected dependencies.
        if (!(separator as Set<*>).contains(dependency)) {
            throw DependencyException(
                String.format("Attempting to request an undeclared dependency Set<%s>.", dependency),
                7
            )
        }
        return (delegate as ComponentContainer).getSetByKey(dependency)
    }

    /**
     * Creates a queue-backed instance; [items] holds the queue, [source] the preferences,
     * [key] the preference key, [separator] the item separator and [delegate] the executor.
     */
    constructor(preferences: SharedPreferences?, executor: ScheduledThreadPoolExecutor?) {
        // Queue mode: the deque starts empty, and key and separator are fixed constants, so
        // restoreQueue reads and splits with the same values.
        kind=0
        items = ArrayDeque<String>()
        source = preferences
        key = PREFERENCE_KEY
        separator = DEFAULT_SEPARATOR
        delegate = executor
    }

    companion object {
        /**
         * Preference entry whose string holds the separated queue items.
         */
        private const val PREFERENCE_KEY = "topic_operation_queue"
        private const val DEFAULT_SEPARATOR = ","

        /**
         * Creates a queue-backed instance and restores its items from the preferences.
         *
         * @param preferences the shared preferences that back the persisted queue.
         * @param executor the executor kept with the queue.
         * @return the restored instance
         */
        @JvmStatic
        fun restoreQueue(
            preferences: SharedPreferences?,
            executor: ScheduledThreadPoolExecutor?
        ): ComponentFactory {
            // The constructor leaves the queue empty; this method fills it from the stored string.
            val queue = ComponentFactory(preferences, executor)
            // The deque is locked while it is cleared and refilled, so only the persisted items
            // end up in it.
            synchronized(queue.items as ArrayDeque<String>) {
                (queue.items as ArrayDeque<String>).clear()
                val operations: String? =
                    (queue.source as SharedPreferences).getString(queue.key as String, "")
                // A missing or empty value returns an empty queue, and so does a value without any
                // separator: "a" yields nothing, while "a," yields one item.
                if (TextUtils.isEmpty(operations) || !operations!!.contains(queue.separator as String)) {
                    return queue
                }
                val operationsStringArray: List<String> =
                    operations.split(Regex(queue.separator as String))
                if (operationsStringArray.isEmpty()) {
                    Log.e(
                        "FirebaseMessaging",
                        "Corrupted queue. Please check the queue contents and item separator provided"
                    )
                }
                // Items are appended in stored order and empty pieces are skipped, so "a,,b,"
                // restores a, then b.
                for (operation in operationsStringArray) {
                    if (TextUtils.isEmpty(operation)) {
                        continue
                    }
                    (queue.items as ArrayDeque<String>).add(operation)
                }
            }
            return queue
        }
    }

    /**
     * For the state holder: the raw value, null included, goes into the source map, while
     * listeners in separator and items receive Constants.NULL in place of null; a key without a
     * listener is only stored.
     */
    fun putValue(value: Any?, key: String) {
        val nullValue = Constants.NULL
        (source as MutableMap<String, Any?>)[key] = value
        val listener = (separator as Map<String, Any?>)[key] as ValueListener?
        if (listener != null) {
            (listener as ValueCallback).update(null, value ?: nullValue)
        }
        val itemsListener = (items as Map<String, Any?>)[key] as ValueListener?
        if (itemsListener != null) {
            (itemsListener as ValueCallback).update(null, value ?: nullValue)
        }
    }

    /**
     * Creates a holder of an observable initial state.
     */
    constructor(initialState: Map<String, Any?>) {
        // Copies the initial state so later putValue calls do not change the caller's map; the
        // three linked maps start empty and keep insertion order.
        kind=5
        source = initialState.toMutableMap()
        key = LinkedHashMap<String, Any?>()
        separator = LinkedHashMap<String, Any?>()
        items = LinkedHashMap<String, Any?>()
        // Passes this instance to a StateObserver while the constructor is still running.
        delegate = StateObserver(this, 1)
    }

    /**
     * otherFlag defaults to false, so items is always false for this constructor and the next one.
     */
    constructor(flag: Boolean?, value: Double?) : this(flag, value, null, false, null)

    constructor(flag: Boolean?, value: Double?, secondValue: Double?) :
        this(flag, value, secondValue, false, null)

    /**
     * Stores the flags and values; [items] holds whether both flags are set.
     */
    constructor(
        flag: Boolean?,
        value: Double?,
        secondValue: Double?,
        otherFlag: Boolean?,
        thirdValue: Double?
    ) {
        kind = 3
        source = flag
        key = value
        separator = secondValue
        // flag must not be null, and otherFlag is only read when flag is true; for example (true,
        // 1.0) gives items false.
        items = flag!! && otherFlag!!
        delegate = thirdValue
    }

    /**
     * Creates a holder of codec crypto info; the adapter is only created on API 24 and above.
     */
    constructor() {
        kind=8
        items = MediaCodec.CryptoInfo()
        // On API levels below 24 delegate stays null, so code reading it must handle null; items
        // holds the CryptoInfo on every level.
        delegate = if (ExoUtil.SDK_INT >= 24) CryptoInfoAdapter(items as MediaCodec.CryptoInfo) else null
    }

    /**
     * Creates a holder of prepared tracks with one flag array per track group.
     */
    constructor(
        mediaSourceInfo: MediaSourceInfo?,
        trackGroups: TrackGroupArray,
        trackFlags: BooleanArray?
    ) {
        kind=6
        source = mediaSourceInfo
        key = trackGroups
        separator = trackFlags
        // Both new arrays have one entry per track group and start all false; for 3 groups each
        // has 3 entries.
        val length = trackGroups.length
        items = BooleanArray(length)
        delegate = BooleanArray(length)
    }
}
