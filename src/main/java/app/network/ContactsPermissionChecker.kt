package app.network

import android.Manifest
import app.inject.MoshiProvider
import injection.Provider as Factory

class ContactsPermissionChecker(
    prefs: MoshiProvider,
    jmapApiService: MoshiProvider,
    val accountFinder: Factory,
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
