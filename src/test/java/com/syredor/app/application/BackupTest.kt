/*
 * Runs SyredorBackupAgent's full backup and checks, through its log lines, which files it takes.
 * The test seeds four preference files and two plain files, fills in the ApplicationInfo
 * directories, calls onFullBackup and collects the messages logged under the agent's tag.
 */
package com.syredor.app.application

import android.app.backup.FullBackupDataOutput
import android.content.Context
import app.network.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    /** The system's full backup keeps user and device settings and folder rules, not secrets. */
    @Test
    fun fullBackupTakesSettingsAndSkipsSecrets() {
        val agent = Robolectric.buildBackupAgent(SyredorBackupAgent::class.java).create().get()
        // SharedPreferences saves each name as name.xml, which is why the expected log names end
        // in .xml; commit writes the file at once.
        for (name in listOf("user_settings_u1", "device_settings", "sensitive_prefs", "account_session_u1")) {
            agent.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("k", "v").commit()
        }
        File(agent.filesDir, "folder_notification_preferences_u1").writeText("{}")
        File(agent.filesDir, "other.txt").writeText("x")
        AppLogger.debugEnabled = true
        // Directories a device's ApplicationInfo names and Robolectric leaves unset.
        val info = agent.applicationInfo
        val data = agent.filesDir.parentFile!!.path
        info.dataDir = data
        info.deviceProtectedDataDir = data
        info.credentialProtectedDataDir = data
        info.nativeLibraryDir = "$data/lib"

        // A quota of Long.MAX_VALUE keeps size from refusing any file.
        agent.onFullBackup(FullBackupDataOutput(Long.MAX_VALUE))

        val lines = ShadowLog.getLogsForTag("SyredorBackupAgent").map { it.msg }
        // Keeps the text after ': ' of each Backing up line, which is the file name; the set
        // ignores order and repeats.
        val backedUp = lines.filter { it.startsWith("Backing up") }.map { it.substringAfter(": ") }.toSet()
        assertEquals(setOf("user_settings_u1.xml", "device_settings.xml", "folder_notification_preferences_u1"), backedUp)
        assertTrue(lines.containsAll(listOf(
            "Skipping sensitive preference file: sensitive_prefs.xml",
            "Skipping sensitive preference file: account_session_u1.xml",
            "Skipping file: other.txt",
        )))
    }
}
