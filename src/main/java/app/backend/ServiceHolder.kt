package app.backend

import injection.Provider as ContactSyncRepository
import android.content.Context
import com.squareup.moshi.Moshi
import app.network.SecretBoxCipher
import app.account.SessionComponent

/**
 * Holds the services and the context it is constructed with.
 */
class ServiceHolder(
    @JvmField val servicesContainer: SessionComponent,
    @JvmField val cryptographyManager: SecretBoxCipher,
    @JvmField val contactSyncRepository: ContactSyncRepository,
    @JvmField val moshi: Moshi,
    @JvmField val context: Context,
)
