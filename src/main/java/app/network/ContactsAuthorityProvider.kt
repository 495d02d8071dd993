package app.network

import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import util.Extensions

class ContactsAuthorityProvider {
    companion object {

    /**
     * @return The authority of the app's contacts provider
     */
    @JvmStatic
    fun getContactsAuthority(): String =
        SyredorApplication.instance!!.getString(R.string.contacts_provider_authority)

    /**
     * Retrieves the FCM token on the IO dispatcher. Failures are logged and rethrown.
     */
    suspend fun getPushToken(): String {
        return withContext(Dispatchers.IO) {
            try {
                FirebaseMessaging.getInstance().token.await()
            } catch (e: Exception) {
                AppLogger.logError(Extensions.logTag(this), "Failed retrieving FCM token", e)
                // Callers receive the original exception after logging, so no fallback token is
                // ever returned.
                throw e
            }
        }
    }
}
}
