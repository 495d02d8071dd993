package com.syredor.app.ui.webview

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.storage.StorageManager
import java.util.UUID

/** The storage stats service and the volume the app's data lives on, for the page's storage figures. */
class AppStorageStats(val context: Context) {
    val storageStatsManager: StorageStatsManager? = context.getSystemService(StorageStatsManager::class.java)
    val storageUuid: UUID = StorageManager.UUID_DEFAULT
}
