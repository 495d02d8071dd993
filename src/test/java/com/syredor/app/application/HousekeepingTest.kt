/*
 * Covers clean-up the app does: recording its version, trimming the cache over the device's quota,
 * dropping old image files and rotating log files. The quota test installs CacheOverQuota, a
 * StorageManager shadow reporting 8 bytes used against 5. It then opens the launcher activity and
 * idles the main looper so that work posted at start runs. The other tests call CacheCleaner and
 * AppLogger directly.
 */
package com.syredor.app.application

import android.content.Context
import android.os.storage.StorageManager
import com.syredor.app.ui.webview.WebViewActivity
import app.network.AppLogger
import app.network2.CacheCleaner
import com.syredor.app.BuildConfig
import kotlinx.coroutines.runBlocking
import logging.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStorageManager
import org.threeten.bp.Instant
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HousekeepingTest {

    /** The start records the running version; a later older version never lowers it. */
    @Test
    fun startRecordsAppVersion() {
        val app = RuntimeEnvironment.getApplication()
        // Idling first lets work posted to the main looper at start finish before the preference
        // is read.
        ShadowLooper.idleMainLooper()
        val sensitive = app.getSharedPreferences("sensitive_prefs", Context.MODE_PRIVATE)
        assertEquals(BuildConfig.VERSION_CODE, sensitive.getInt("last_app_version", 0))
    }

    /** Opening the main screen over the cache quota deletes the oldest top-level cache files. */
    @Test
    @Config(shadows = [CacheOverQuota::class])
    fun startOverTheCacheQuotaDeletesTheOldestCacheFiles() {
        val app = RuntimeEnvironment.getApplication()
        val day = 86_400_000L
        // Three 2-byte files aged two days, one day and minus one day, so the order from oldest is
        // old, mid, new.
        val old = File(app.cacheDir, "old.bin").apply { writeText("ab"); setLastModified(System.currentTimeMillis() - 2 * day) }
        val mid = File(app.cacheDir, "mid.bin").apply { writeText("ab"); setLastModified(System.currentTimeMillis() - day) }
        val new = File(app.cacheDir, "new.bin").apply { writeText("ab"); setLastModified(System.currentTimeMillis() + day) }
        val report = File(app.cacheDir, "reports/crash.bin").apply { parentFile!!.mkdirs(); writeText("ab") }
        Robolectric.buildActivity(WebViewActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        repeat(5) { ShadowLooper.idleMainLooper() }
        // 8 bytes against a quota of 5: the two oldest go, and files in folders are not the cleaner's.
        assertEquals(listOf(false, false, true, true), listOf(old, mid, new, report).map { it.exists() })
    }

    @Test
    fun imageTargetCacheDropsFilesOlderThanAnHour() = runBlocking {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "imageTarget/").apply { mkdirs() }
        // Two hours old against a one-hour limit; fresh keeps its current time and stays.
        val old = File(dir, "old.jpeg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 2 * 3600_000L) }
        val fresh = File(dir, "fresh.jpeg").apply { writeText("x") }
        CacheCleaner.instance.deleteOldFiles(1L, TimeUnit.HOURS, dir)
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }

    @Test
    fun logFilesRotateEveryTwoHoursKeepingTwo() {
        AppLogger.breadcrumbMinLevel = LogLevel.INFO
        val dir = AppLogger.logDirectory.value
        // Each round logs, then backdates lastLogFileTime by over three hours so the next write
        // treats the current file as expired. The offset adds a second per round, and the sleep
        // separates the writes.
        repeat(3) {
            AppLogger.logInfo("T", "entry $it")
            AppLogger.lastLogFileTime = Instant.now().minusSeconds(3 * 3600L + it)
            Thread.sleep(5)
        }
        AppLogger.logInfo("T", "last")
        // Relies on the names sorting by age, so the last name is the file that received last.
        val files = dir.listFiles()!!.map { it.name }.sorted()
        assertEquals(2, files.size)
        assertTrue(File(dir, files.last()).readText().contains("\tT\tI\tlast"))
        // AppLogger is shared static state; clearing the level and writer keeps later tests from
        // writing files.
        AppLogger.breadcrumbMinLevel = null
        AppLogger.logWriter = null
    }
}

/** A device that gives the app's cache a quota of 5 bytes and counts 8 bytes in it. */
@Implements(StorageManager::class)
class CacheOverQuota : ShadowStorageManager() {
    @Implementation
    fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    /**
     * 8 used minus the quota of 5 leaves 3 bytes to free. With 2-byte files, removing old gives 6,
     * still over, and removing mid gives 4, under.
     */
    @Implementation
    fun getCacheQuotaBytes(uuid: UUID): Long = 5

    @Implementation
    fun getCacheSizeBytes(uuid: UUID): Long = 8
}
