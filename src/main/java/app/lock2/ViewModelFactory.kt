/*
 * Creates view models on request by testing the asked-for class against five known classes in a
 * fixed order and building the first match. Dependencies are pulled from the injected providers
 * and factories only inside the matching branch, and the session always comes from
 * servicesContainer cast to SessionComponent. A class that matches none of the checks ends in
 * IllegalArgumentException.
 */
package app.lock2

import app.account.SessionComponent
import app.ui.actions.AppViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.renvenor.RenveNorViewModel
import app.errorstate.binding.ErrorStateViewModel
import factory.Factory
import mailto.CreateMailToLinkUseCase
import app.network.AccountFinder
import app.network.ContactsPermissionChecker
import provider.ServiceProvider
import app.background.NotificationDependencies
import image.squish.SquishTrigger
import image.squish.Squisher
import app.push.cache.GetStartUrlForUserUseCase
import app.push.cache.LogInUseCase
import usecase.RetrieveNotificationDataUseCase
import webview2.WebViewModel
import webview3.WebViewModel as WebViewModel3
import io.reactivex.rxjava3.core.Observable

/**
 * Every constructor argument is a provider or factory rather than a ready object; create asks them
 * for values only when a matching class is requested.
 */
class ViewModelFactory(
    private val servicesContainer: ServiceProvider<*>,
    private val accountRepository: ServiceProvider<*>,
    private val contactSyncRepository: ServiceProvider<*>,
    val preferenceStore: ServiceProvider<*>,
    private val canSquishFilesUseCase: Factory<*>,
    private val squishFilesUseCase: Factory<*>,
    private val createMailToLinkUseCase: Factory<*>,
    private val getStartUrlForUserUseCase: Factory<*>,
    private val getRetrieveNotificationDataUseCase: Factory<*>,
    private val logInUseCase: Factory<*>,
    val unlockAppUseCase: Factory<*>,
    val enrollBiometricUseCase: Factory<*>
) : ViewModelProvider.Factory {

    /** The session's graph, under the name the settings use. */
    val sessionComponent: ServiceProvider<*> get() = servicesContainer

    /**
     * The casts to T are unchecked but hold, because each branch runs only when modelClass is the
     * built class or a supertype of it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom is true for the class itself and for every supertype, so order decides:
        // a request for ViewModel::class.java matches this first check and gets a WebViewModel.
        if (modelClass.isAssignableFrom(WebViewModel::class.java)) {
            // servicesContainer.get() is called once per value and cast each time; a result that
            // is not a SessionComponent throws ClassCastException.
            val session = (servicesContainer.get() as SessionComponent).session
            val webViewCookieStore = (servicesContainer.get() as SessionComponent).webViewCookieStore
            // Each factory's get() result is cast to its concrete type, so a factory that yields
            // another type fails here, before any view model is built.
            val squishTrigger: SquishTrigger = canSquishFilesUseCase.get() as SquishTrigger
            val createLink: CreateMailToLinkUseCase = createMailToLinkUseCase.get() as CreateMailToLinkUseCase
            val getStartUrl: GetStartUrlForUserUseCase = getStartUrlForUserUseCase.get() as GetStartUrlForUserUseCase
            val retrieveNotificationData: RetrieveNotificationDataUseCase =
                getRetrieveNotificationDataUseCase.get() as RetrieveNotificationDataUseCase
            val loginUseCase: LogInUseCase = logInUseCase.get() as LogInUseCase
            val squisher: Squisher = squishFilesUseCase.get() as Squisher
            // The squisher reaches WebViewModel only wrapped in NotificationDependencies, as the
            // last constructor argument.
            val notificationDependencies = NotificationDependencies(squisher)
            return WebViewModel(
                session, webViewCookieStore,
                squishTrigger, createLink, getStartUrl, retrieveNotificationData, loginUseCase,
                notificationDependencies
            ) as T
        }
        if (modelClass.isAssignableFrom(WebViewModel3::class.java)) {
            val session = (servicesContainer.get() as SessionComponent).session
            return WebViewModel3(session) as T
        }
        if (modelClass.isAssignableFrom(ErrorStateViewModel::class.java)) {
            // This view model takes nothing from the factory.
            return ErrorStateViewModel() as T
        }
        if (modelClass.isAssignableFrom(RenveNorViewModel::class.java)) {
            val session = (servicesContainer.get() as SessionComponent).session
            return RenveNorViewModel(session) as T
        }
        if (modelClass.isAssignableFrom(AppViewModel::class.java)) {
            // The dependencies are fetched, but the view model is built without them.
            val session = (servicesContainer.get() as SessionComponent).session
            val accountRepository: AccountFinder = this.accountRepository.get() as AccountFinder
            val contactRepository: ContactsPermissionChecker =
                contactSyncRepository.get() as ContactsPermissionChecker
            val appViewModel = AppViewModel()
            // The hidden stream is created and not kept.
            val events: Observable<Any> = util.SubjectFactory.createSubject("create(...)")
            events.hide()
            return appViewModel as T
        }
        // Reached only when none of the five checks match, for example for a ViewModel subclass
        // unrelated to all five classes.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
