package com.syredor.app.application.services

import android.accounts.Account
import android.app.Service
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.os.IBinder
import app.di.AppComponent
import app.network.ContactsPermissionChecker as ContactSyncRepository
import reader.PreferenceReader

/**
 * The contacts sync adapter: the framework binds it to sync the device's contacts of an account
 * of this app's type, and the contact sync repository does the sync.
 */
class ContactsSyncService : Service() {
  val syncAdapter = lazy { SyncAdapter(this) }

  override fun onBind(intent: Intent?): IBinder = syncAdapter.value.syncAdapterBinder

  class SyncAdapter(context: Context) : AbstractThreadedSyncAdapter(context, true) {
    override fun onPerformSync(account: Account, extras: Bundle?, authority: String?, provider: ContentProviderClient,
                               syncResult: SyncResult) {
      val repository = (PreferenceReader.from(context).component() as AppComponent).contactSyncRepositoryProvider.get()
      (repository as ContactSyncRepository).syncContacts(account, provider, syncResult)
    }
  }
}
