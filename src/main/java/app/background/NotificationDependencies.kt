/*
 * Serves two separate roles, chosen by the constructor. Built with a Squisher, it keeps the
 * attachment list, a change callback and four lazily created values. Its public getters cast those
 * values to a coroutine scope and to three live data streams, which the squishing code fills with
 * progress, busy state and total size. Built with the providers, it acts as a Provider that pulls
 * one instance from each provider and assembles a NotificationHandler. Each constructor leaves the
 * other role's lateinit members unset, so reading them, or calling get() on a squishing instance,
 * throws UninitializedPropertyAccessException.
 */
package app.background

import app.di.ApplicationHolder
import app.network.NotificationHandler
import app.notification.GetNotificationIdUseCase
import app.notification.NotificationChannelCreator
import app.notification.NotificationChannelDeleter
import app.notification.NotificationEnabledCheck
import app.notification.PushNotificationFactory
import app.notification.RemoveNotificationsUseCase
import app.notification.ShowNotificationsUseCase
import app.notification.UpdateNotificationsUseCase
import app.push.cache.LogOutUseCase
import app.settings.AppSettings
import callbacks.FilesCallback
import db.o_2
import image.squish.Squisher
import androidx.lifecycle.LiveData
import app.attachments.SharedAttachment as FileInfo
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import media.ImageSize

/**
 * Holds the image squishing state, or, when built with the providers, creates the [NotificationHandler].
 */
class NotificationDependencies : Provider<NotificationHandler> {

    /**
     * Set only by the squishing constructor; SquishFilesLambda passes it into the squish call.
     */
    lateinit var squishFilesUseCase: Squisher
        private set
    /**
     * Null until assigned; while null, totalSize gives 0, setQuality does nothing and
     * SquishFilesLambda returns without posting anything.
     */
    var files: List<FileInfo>? = null
    var onFilesChanged: FilesCallback? = null
    lateinit var fourth: Lazy<Any?>
        private set
    /**
     * first, second and third hold the live data objects that SquishFilesLambda and
     * SquishStageLambda post to directly, while firstData, secondData and thirdData reach the same
     * objects through LazyViewModelGetter and expose them read-only.
     */
    lateinit var first: Lazy<Any?>
        private set
    lateinit var firstData: Lazy<Any?>
        private set
    lateinit var second: Lazy<Any?>
        private set
    lateinit var secondData: Lazy<Any?>
        private set
    lateinit var third: Lazy<Any?>
        private set
    lateinit var thirdData: Lazy<Any?>
        private set
    /**
     * Holds the job started by SquishFilesLambda so setQuality can reach it; null until a run
     * starts.
     */
    var squishJob: o_2<*>? = null

    /** The scope the squishing runs in (index 0 of the factory), cancelled with the web view model. */
    val scope: CoroutineScope get() = fourth.value as CoroutineScope
    /**
     * Receives a SquishProgress after each step of SquishFilesLambda's loop.
     */
    @Suppress("UNCHECKED_CAST")
    val progressData: LiveData<Any?> get() = firstData.value as LiveData<Any?>
    /**
     * Set to false when a squishing run starts and to true when its loop ends.
     */
    @Suppress("UNCHECKED_CAST")
    val compressingData: LiveData<Any?> get() = secondData.value as LiveData<Any?>
    /**
     * Receives the sum of the original file sizes from stage 0 of SquishStageLambda.
     */
    @Suppress("UNCHECKED_CAST")
    val totalSizeData: LiveData<Long> get() = thirdData.value as LiveData<Long>

    private lateinit var context: ApplicationHolder
    private lateinit var preferencesStore: Provider<AppSettings>
    private lateinit var createNotificationChannelUseCase: Provider<NotificationChannelCreator>
    private lateinit var deleteNotificationChannelUseCase: Provider<NotificationChannelDeleter>
    private lateinit var buildNotificationUseCase: Provider<PushNotificationFactory>
    private lateinit var showNotificationUseCase: Provider<ShowNotificationsUseCase>
    private lateinit var removeNotificationsUseCase: Provider<RemoveNotificationsUseCase>
    private lateinit var getNotificationIdUseCase: Provider<GetNotificationIdUseCase>
    private lateinit var updateNotificationsUseCase: Provider<UpdateNotificationsUseCase>
    private lateinit var areBadgesEnabledUseCase: Provider<NotificationEnabledCheck>
    private lateinit var logOutUserUseCase: Provider<LogOutUseCase>

    /**
     * Only wraps the creating functions; each one runs on the first read of its lazy.
     */
    constructor(squishFilesUseCase: Squisher) {
        this.squishFilesUseCase = squishFilesUseCase
        fourth = lazy(LiveDataFactory(0))
        first = lazy(LiveDataFactory(1))
        firstData = lazy(LazyViewModelGetter(this, 0))
        second = lazy(LiveDataFactory(2))
        secondData = lazy(LazyViewModelGetter(this, 1))
        third = lazy(LiveDataFactory(3))
        thirdData = lazy(LazyViewModelGetter(this, 2))
    }

    /**
     * Only stores the providers; nothing is requested from them until get() is called.
     */
    constructor(
        context: ApplicationHolder,
        preferencesStore: Provider<AppSettings>,
        createNotificationChannelUseCase: Provider<NotificationChannelCreator>,
        deleteNotificationChannelUseCase: Provider<NotificationChannelDeleter>,
        buildNotificationUseCase: Provider<PushNotificationFactory>,
        showNotificationUseCase: Provider<ShowNotificationsUseCase>,
        removeNotificationsUseCase: Provider<RemoveNotificationsUseCase>,
        getNotificationIdUseCase: Provider<GetNotificationIdUseCase>,
        updateNotificationsUseCase: Provider<UpdateNotificationsUseCase>,
        areBadgesEnabledUseCase: Provider<NotificationEnabledCheck>,
        logOutUserUseCase: Provider<LogOutUseCase>
    ) {
        this.context = context
        this.preferencesStore = preferencesStore
        this.createNotificationChannelUseCase = createNotificationChannelUseCase
        this.deleteNotificationChannelUseCase = deleteNotificationChannelUseCase
        this.buildNotificationUseCase = buildNotificationUseCase
        this.showNotificationUseCase = showNotificationUseCase
        this.removeNotificationsUseCase = removeNotificationsUseCase
        this.getNotificationIdUseCase = getNotificationIdUseCase
        this.updateNotificationsUseCase = updateNotificationsUseCase
        this.areBadgesEnabledUseCase = areBadgesEnabledUseCase
        this.logOutUserUseCase = logOutUserUseCase
    }

    /**
     * Sums each file's size at the given quality, so two files of 100 and 250 bytes give 350; an
     * empty list folds to 0L, and a null list also gives 0L.
     */
    fun totalSize(quality: ImageSize): Long {
        return files?.map { it.forQuality(quality).size() }?.fold(0L) { sum, size -> sum + size } ?: 0L
    }

    /**
     * Switches every file to the new quality and cancels the tasks of all other qualities: with
     * sizes A, B and C and B chosen, tasks[A] and tasks[C] are cancelled when present. The
     * callback then gets the same list.
     */
    fun setQuality(quality: ImageSize) {
        squishJob?.j(null)
        files?.forEach { file ->
            file.quality = quality
            ImageSize.all.filterNot { it == file.quality }.forEach { file.tasks[it]?.cancel() }
        }
        files?.let { onFilesChanged?.invoke(it) }
    }

    /**
     * Each call requests a fresh instance from every provider, in declaration order, and builds a
     * new handler with context.app as its first argument.
     */
    override fun get(): NotificationHandler {
        val preferences = preferencesStore.get()
        val channelCreator = createNotificationChannelUseCase.get()
        val channelDeleter = deleteNotificationChannelUseCase.get()
        val notificationFactory = buildNotificationUseCase.get()
        val showNotifications = showNotificationUseCase.get()
        val removeNotifications = removeNotificationsUseCase.get()
        // Requested like the others, but the handler is built without it.
        getNotificationIdUseCase.get()
        val updateNotifications = updateNotificationsUseCase.get()
        val badgesEnabled = areBadgesEnabledUseCase.get()
        val logOut = logOutUserUseCase.get()
        return NotificationHandler(
            context.app,
            preferences,
            channelCreator,
            channelDeleter,
            notificationFactory,
            showNotifications,
            removeNotifications,
            updateNotifications,
            badgesEnabled,
            logOut
        )
    }
}
