/*
 * Checks that AppLogger's breadcrumbMinLevel decides which entries reach the log file; reset
 * clears the shared logger state and its directory before and after each test.
 */
package com.syredor.app.application

import app.network.AppLogger
import logging.LogLevel
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    @Before
    @After
    fun reset() {
        AppLogger.breadcrumbMinLevel = null
        AppLogger.logWriter = null
        AppLogger.logDirectory.value.deleteRecursively()
    }

    /**
     * listFiles gives null for a missing directory, which orEmpty turns into an empty string.
     */
    private fun logged() = AppLogger.logDirectory.value.listFiles().orEmpty().joinToString("") { it.readText() }

    /** The "errors" level keeps only errors in the file; "all" keeps both; none writes no file. */
    @Test
    fun levelDecidesWhatReachesTheFile() {
        AppLogger.logInfo("T", "before")
        assertFalse(AppLogger.logDirectory.value.exists())

        AppLogger.breadcrumbMinLevel = LogLevel.ERROR
        AppLogger.logInfo("T", "hidden")
        AppLogger.logError("T", "failed", IllegalStateException("x"))
        AppLogger.breadcrumbMinLevel = LogLevel.INFO
        AppLogger.logInfo("T", "shown")

        // Keeps lines of tag T and cuts everything up to it, leaving the level letter, a tab and
        // the message.
        val lines = logged().lines().filter { "\tT\t" in it }.map { it.substringAfter("\tT\t") }
        assertEquals(listOf("E\tfailed", "I\tshown"), lines)
    }
}
