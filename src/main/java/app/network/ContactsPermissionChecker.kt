package app.network

import android.Manifest
import app.inject.MoshiProvider
import app.provider.Factory

class ContactsPermissionChecker(
    prefs: MoshiProvider,
    jmapApiService: MoshiProvider,
    private val accountRepository: Factory,
    contactManager: MoshiProvider
) {
    companion object {
        @JvmField
        val CONTACT_PERMISSIONS = arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
        )
    }
}
