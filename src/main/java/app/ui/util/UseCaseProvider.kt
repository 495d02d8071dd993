/*
 * Holds twelve untyped dependency slots and turns them into either a UseCaseComponent or a
 * ViewModelFactory. The no-argument constructor fills them in groups of four: ServiceProvider
 * instances, then FloatValue(0.0f) instances, then TaskDispatcher(0) instances. The Int
 * constructor leaves every slot null, so a caller can assign them first. Both conversions cast the
 * slots to their target types. A slot holding an incompatible object therefore fails with
 * ClassCastException when converted, not when it is assigned.
 */
package app.ui.util

import app.lock2.ViewModelFactory
import endpoint.EndpointKeys
import factory.Factory
import inject.MoshiProvider
import inject.Provider

/** Supplies a [ViewModelFactory] built from the held providers. */
class UseCaseProvider : Provider {
    /**
     * Declared as Any? so any object can be assigned; its type is only checked by the casts in
     * toComponent and get.
     */
    @JvmField var servicesContainer: Any? = null
    @JvmField var accountRepository: Any? = null
    @JvmField var contactSyncRepository: Any? = null
    @JvmField var devicePreferenceStore: Any? = null
    @JvmField var canSquishFilesUseCase: Any? = null
    @JvmField var squishFilesUseCase: Any? = null
    @JvmField var createMailToLinkUseCase: Any? = null
    @JvmField var getStartUrlForUserUseCase: Any? = null
    @JvmField var getRetrieveNotificationDataUseCase: Factory? = null
    @JvmField var logInUseCase: Factory? = null
    @JvmField var unlockAppUseCase: Factory? = null
    @JvmField var enrollBiometricUseCase: Factory? = null

    constructor() {
        servicesContainer = ServiceProvider()
        accountRepository = ServiceProvider()
        contactSyncRepository = ServiceProvider()
        devicePreferenceStore = ServiceProvider()
        canSquishFilesUseCase = FloatValue(0.0f)
        squishFilesUseCase = FloatValue(0.0f)
        createMailToLinkUseCase = FloatValue(0.0f)
        getStartUrlForUserUseCase = FloatValue(0.0f)
        getRetrieveNotificationDataUseCase = TaskDispatcher(0)
        logInUseCase = TaskDispatcher(0)
        unlockAppUseCase = TaskDispatcher(0)
        enrollBiometricUseCase = TaskDispatcher(0)
    }

    /** Leaves every field unset. */
    constructor(unused: Int)

    /**
     * The nullable casts let unset slots pass through as null, so this works after the Int
     * constructor even if no slot was assigned.
     */
    fun toComponent(): UseCaseComponent {
        val component = UseCaseComponent(0)
        component.servicesContainer = servicesContainer as EndpointKeys?
        component.accountRepository = accountRepository as EndpointKeys?
        component.contactSyncRepository = contactSyncRepository as EndpointKeys?
        component.devicePreferenceStore = devicePreferenceStore as EndpointKeys?
        component.canSquishFilesUseCase = canSquishFilesUseCase as FloatSource?
        component.squishFilesUseCase = squishFilesUseCase as FloatSource?
        component.createMailToLinkUseCase = createMailToLinkUseCase as FloatSource?
        component.getStartUrlForUserUseCase = getStartUrlForUserUseCase as FloatSource?
        component.getRetrieveNotificationDataUseCase = getRetrieveNotificationDataUseCase as TaskDispatcher?
        component.logInUseCase = logInUseCase as TaskDispatcher?
        component.unlockAppUseCase = unlockAppUseCase as TaskDispatcher?
        component.enrollBiometricUseCase = enrollBiometricUseCase as TaskDispatcher?
        return component
    }

    override fun get(): Any? {
        // The non-null casts make any null slot throw instead of passing null on. Only the first
        // four slots are wrapped through MoshiProvider.wrap; the other eight are passed as they
        // are.
        return ViewModelFactory(
            MoshiProvider.wrap(servicesContainer as Provider),
            MoshiProvider.wrap(accountRepository as Provider),
            MoshiProvider.wrap(contactSyncRepository as Provider),
            MoshiProvider.wrap(devicePreferenceStore as Provider),
            canSquishFilesUseCase as Provider,
            squishFilesUseCase as Provider,
            createMailToLinkUseCase as Provider,
            getStartUrlForUserUseCase as Provider,
            getRetrieveNotificationDataUseCase as Provider,
            logInUseCase as Provider,
            unlockAppUseCase as Provider,
            enrollBiometricUseCase as Provider
        )
    }
}
