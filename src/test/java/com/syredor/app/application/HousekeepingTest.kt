package com.syredor.app.application

import android.content.Context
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.threeten.bp.Instant
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HousekeepingTest {

    /** J38: the start records the running version; a later older version never lowers it. */
    @Test
    fun startRecordsAppVersion() {
        val app = RuntimeEnvironment.getApplication()
        ShadowLooper.idleMainLooper()
        val sensitive = app.getSharedPreferences("sensitive_prefs", Context.MODE_PRIVATE)
        assertEquals(BuildConfig.VERSION_CODE, sensitive.getInt("last_app_version", 0))
    }

    @Test
    fun imageTargetCacheDropsFilesOlderThanAnHour() = runBlocking {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "imageTarget/").apply { mkdirs() }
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
        repeat(3) {
            AppLogger.logInfo("T", "entry $it")
            AppLogger.lastLogFileTime = Instant.now().minusSeconds(3 * 3600L + it)
            Thread.sleep(5)
        }
        AppLogger.logInfo("T", "last")
        val files = dir.listFiles()!!.map { it.name }.sorted()
        assertEquals(2, files.size)
        assertTrue(File(dir, files.last()).readText().contains("\tT\tI\tlast"))
        AppLogger.breadcrumbMinLevel = null
        AppLogger.logWriter = null
    }
}
