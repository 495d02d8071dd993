/*
 * Resolves objects for the messaging service from the app component, which is looked up through
 * PreferenceReader on each call. Kind 0 returns a new PushNotificationHandler wired from the
 * service holder, and any other kind returns the current session.
 */
package app.push

import app.account.SessionComponent
import app.backend.ServiceHolder
import app.backend.ServiceProvider
import app.di.AppComponent
import com.syredor.app.application.receivers.FcmListenerService
import prefs.PreferenceReader

class ServiceModelFactory(val service: FcmListenerService, val kind: Int) : Function0<Any> {
    override fun invoke(): Any {
        when (this.kind) {
            0 -> {
                val serviceProvider =
                    (PreferenceReader.resolve(service).get() as AppComponent).serviceHolderProvider.get() as ServiceHolder
                // Type check of the generic model factory; it always passes for this class.
                if (!PushNotificationHandler::class.java.isAssignableFrom(PushNotificationHandler::class.java)) {
                    throw IllegalArgumentException("Unknown ServiceModel class")
                }
                val servicesContainer = serviceProvider.servicesContainer
                // Each call builds a fresh handler. Its two ServiceProvider arguments wrap the
                // same holder and differ only in index, 0 and 1.
                return PushNotificationHandler(
                    servicesContainer.notificationRepository,
                    serviceProvider.contactSyncRepository,
                    servicesContainer.session,
                    ServiceProvider(serviceProvider, 0),
                    ServiceProvider(serviceProvider, 1),
                    serviceProvider.context
                )
            }
            else -> {
                return ((PreferenceReader.resolve(service).get() as AppComponent).sessionComponentProvider.get() as SessionComponent).session
            }
        }
    }
}
