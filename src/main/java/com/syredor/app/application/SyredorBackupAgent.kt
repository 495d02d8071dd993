/*
 * Limits the app's backup to a chosen set of settings files. Key-value backup saves and restores
 * nothing, and the full-backup hook hands the platform only files whose names pass two checks.
 * onFullBackup is overridden without calling the base version, so anything not passed to
 * fullBackupFile is left out.
 */
package com.syredor.app.application

import android.app.backup.BackupAgent
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.app.backup.FullBackupDataOutput
import android.os.ParcelFileDescriptor
import app.util.CommonUtils
import util.FileSizes
import app.network.AppLogger
import java.io.File
import util.Extensions

class SyredorBackupAgent : BackupAgent() {

    /**
     * Both key-value hooks are empty, so this path stores no data and restores none.
     */
    override fun onBackup(oldState: ParcelFileDescriptor, data: BackupDataOutput, newState: ParcelFileDescriptor) {}
    override fun onRestore(data: BackupDataInput, appVersionCode: Int, newState: ParcelFileDescriptor) {}

    override fun onFullBackup(data: FullBackupDataOutput) {
        // Back up the shared preferences folder, skipping sensitive preference files
        val preferencesFolderPath = File(filesDir, "../shared_prefs")
        FileSizes.compute(filesDir)
        FileSizes.compute(preferencesFolderPath)
        AppLogger.logInfo(Extensions.logTag(this), "Shared Preference files: ${preferencesFolderPath.listFiles()?.joinToString { it.name }}")
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // backed up; subfolders are passed over without a log line.
        preferencesFolderPath.listFiles()?.forEach {
            if (it.isFile) {
                if (isNotificationPreference(it)) {
                    CommonUtils.logMessage("Backing up preferences file: ", it.name, Extensions.logTag(this))
                    fullBackupFile(it, data)
                } else {
                    CommonUtils.logMessage("Skipping sensitive preference file: ", it.name, Extensions.logTag(this))
                }
            }
        }

        // Back up folder notification preference files from the files directory
        filesDir.listFiles()?.forEach {
            // For example, folder_notification_preferences_inbox.xml goes in and notes.txt does
            // not; directories are logged as skipped.
            if (it.isFile && isFolderNotificationPreference(it)) {
                CommonUtils.logMessage("Backing up preferences file: ", it.name, Extensions.logTag(this))
                fullBackupFile(it, data)
            } else if (!it.isFile) {
                CommonUtils.logMessage("Skipping: ", it.name, Extensions.logTag(this))
            } else {
                CommonUtils.logMessage("Skipping file: ", it.name, Extensions.logTag(this))
            }
        }

    }

    private fun isFolderNotificationPreference(file: File): Boolean {
        return file.name.startsWith("folder_notification_preferences_")
    }

    /**
     * Despite its name, it matches any user_settings_ file and device_settings.xml; every other
     * preference file stays out.
     */
    private fun isNotificationPreference(file: File): Boolean {
        return file.name.startsWith("user_settings_") || file.name == "device_settings.xml"
    }
}
