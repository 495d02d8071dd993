/*
 * Writes log entries to rotating text files in the app's logs folder, mirrors them to Logcat in
 * debug mode and reports events and errors to Sentry. Every entry point ends in writeLog. writeLog
 * checks breadcrumbMinLevel, rotates the file if needed, appends one tab-separated line and then
 * calls logToLogcat. The CloudLoggingEvent variants first add a Sentry breadcrumb, and the
 * exception variants also capture the throwable.
 */
package app.network

import android.util.Log
import app.core.ServiceLocator.Companion.appContext
import app.logging.CloudLoggingEvent
import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeFormatter

object AppLogger {
    /**
     * The signed-in user as Sentry reports it with each event.
     */
    var userContext: User? = null
        set(value) {
            field = value
            // Kept in step with Sentry, so events captured after the assignment carry this user,
            // and assigning null clears it there too.
            Sentry.setUser(value)
        }

    /**
     * Gates only Logcat output in logToLogcat; file and Sentry output do not depend on it.
     */
    var debugEnabled = false

    /**
     * The file currently appended to; it stays null until writeLog first opens one and is replaced
     * on each rotation.
     */
    var logWriter: BufferedWriter? = null
    /**
     * Creation time of the current file, which writeLog compares with now to decide when to
     * rotate.
     */
    var lastLogFileTime: Instant? = null

    val logDirectory = lazy { File(appContext().filesDir, "logs") }

    fun listOldLogFiles(): List<File> {
        // Gives at most the two newest files by the timestamp in their names, or an empty list
        // when the folder is missing.
        return logDirectory.value.listFiles()?.filter { it.isFile && it.exists() }?.sortedByDescending { it.name }?.take(2) ?: listOf()
    }

    /**
     * The object's lock serializes rotation and writes, so threads neither interleave lines nor
     * race on logWriter.
     */
    @Synchronized
    fun writeLog(tag: String, message: String, throwable: Throwable?, level: LogLevel) {
        // Without a minimum level nothing goes to the file; with ERROR only errors are written
        when (breadcrumbMinLevel) {
            null -> {
                logToLogcat(tag, message, throwable, level)
                return
            }
            LogLevel.INFO -> Unit
            LogLevel.ERROR -> if (level != LogLevel.ERROR) {
                logToLogcat(tag, message, throwable, level)
                return
            }
        }
        if (breadcrumbMinLevel == null) {
            logWriter?.close()
            logWriter = null
        } else if (logWriter == null || Instant.now().minusMillis(3600L * 1000 * 2).isAfter(lastLogFileTime)) {
            logWriter?.close()
            val now = Instant.now()
            val logPath = File(logDirectory.value, "log-${DateTimeFormatter.ISO_INSTANT.format(now)}.txt")
            logDirectory.value.mkdirs()
            logPath.createNewFile()
            lastLogFileTime = now
            // Listed after createNewFile, so the new file is included; sorted oldest first,
            // dropLast(2) keeps it and its predecessor, so of log-A, log-B and log-C only log-A is
            // deleted.
            val logFiles = logDirectory.value.listFiles()?.filter { it.isFile && it.exists() }?.sortedBy { it.name } ?: listOf()
            logFiles.dropLast(2).forEach { it.delete() }
            logWriter = FileWriter(logPath).buffered()
        }
        logWriter?.also { writer ->
            val typeShort = when (level) {
                LogLevel.INFO -> "I"
                LogLevel.ERROR -> "E"
            }
            val timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
            // A throwable's stack trace follows on new lines, so one entry can span several lines
            // of the file.
            val details = throwable?.let { "$message\n${throwable.stackTraceToString()}" } ?: message
            writer.write("$timestamp\t$tag\t$typeShort\t$details")
            writer.newLine()
            // Flushed per entry so lines reach disk even if the process dies with the writer still
            // open.
            writer.flush()
        }
        logToLogcat(tag, message, throwable, level)
    }

    /**
     * INFO lines are logged without the throwable; only ERROR passes it to Log.e.
     */
    fun logToLogcat(tag: String, message: String, throwable: Throwable?, level: LogLevel) {
        if (!debugEnabled) {
            return
        }
        when (level) {
            LogLevel.INFO -> Log.i(tag, message)
            LogLevel.ERROR -> Log.e(tag, message, throwable)
        }
    }

    /**
     * The breadcrumb joins Sentry's trail for later captured errors, and the same message is then
     * written through writeLog.
     */
    fun logEvent(cloudLoggingEvent: CloudLoggingEvent, level: LogLevel, tag: String, throwable: Throwable?) {
        val message = cloudLoggingEvent.getMessage()
        val breadcrumb = Breadcrumb()
        breadcrumb.message = message
        breadcrumb.level = level.sentryLevel
        Sentry.addBreadcrumb(breadcrumb)

        writeLog(tag, message, throwable, level)
    }

    @JvmStatic
    fun logError(tag: String, message: String, throwable: Throwable) {
        writeLog(tag, message, throwable, LogLevel.ERROR)
    }

    fun logError(data: CloudLoggingEvent, tag: String, throwable: Throwable) = logException(data, tag, throwable)

    /**
     * Going through logEvent first means the breadcrumb is added before the capture and appears
     * with this exception.
     */
    fun logException(data: CloudLoggingEvent, tag: String, throwable: Throwable) {
        logEvent(data, LogLevel.ERROR, tag, throwable)
        Sentry.captureException(throwable, Hint())
    }

    /**
     * Extras are set on the Sentry scope before capturing; with no throwable, an ERROR message
     * event is sent instead, and unlike logEvent no breadcrumb is added.
     */
    fun logErrorWithExtras(data: CloudLoggingEvent, extras: Map<String, String>?, tag: String, throwable: RuntimeException?) {
        val message = data.getMessage()
        extras?.forEach { (key, value) ->
            Sentry.setExtra(key, value)
        }
        if (throwable != null) {
            Sentry.captureException(throwable, Hint())
        } else {
            Sentry.captureMessage(message, SentryLevel.ERROR)
        }
        writeLog(tag, message, throwable, LogLevel.ERROR)
    }

    /** The open log file, as the send-logs action names it. */
    var writer: BufferedWriter?
        get() = logWriter
        set(value) { logWriter = value }

    fun logFiles(): List<File> = listOldLogFiles()

    fun log(tag: String, message: String, throwable: Throwable?, level: LogLevel) = writeLog(tag, message, throwable, level)

    @JvmStatic
    fun logInfo(tag: String, message: String) {
        writeLog(tag, message, null, LogLevel.INFO)
    }

    fun info(tag: String, message: String) = logInfo(tag, message)

    /**
     * The tag is the owner's simple class name, which is empty for anonymous classes.
     */
    fun logInfo(owner: Any, message: String) = logInfo(owner.javaClass.simpleName, message)

    fun logError(owner: Any, message: String) = writeLog(owner.javaClass.simpleName, message, null, LogLevel.ERROR)

    fun i(tag: String, message: String) = logInfo(tag, message)

    fun debug(tag: String, message: String) = logInfo(tag, message)

    fun logMessage(tag: String, message: String) = logInfo(tag, message)

    fun log(tag: String, message: String) = logInfo(tag, message)

    fun w(message: String) = writeLog("", message, null, LogLevel.INFO)

    /** Adds [line] to the log as an error, as the channel set-up notes its failures. */
    fun append(line: String) = writeLog("", line, null, LogLevel.ERROR)

    /**
     * The message is throwable.toString(), and the level is the caller's, not fixed to ERROR.
     */
    fun e(level: LogLevel, tag: String, throwable: Throwable) = writeLog(tag, throwable.toString(), throwable, level)

    fun error(tag: String, message: String, throwable: Throwable) = logError(tag, message, throwable)

    fun error(data: CloudLoggingEvent, tag: String, throwable: Throwable) = logException(data, tag, throwable)

    fun event(data: CloudLoggingEvent, level: LogLevel, tag: String, throwable: Throwable?) = logEvent(data, level, tag, throwable)

    fun log(data: CloudLoggingEvent, level: LogLevel, tag: String, throwable: Throwable?) = logEvent(data, level, tag, throwable)

    fun report(data: CloudLoggingEvent, level: LogLevel, tag: String, throwable: Throwable?) = logEvent(data, level, tag, throwable)

    /**
     * Read afresh on every writeLog call, so a change applies from the next entry on.
     */
    var breadcrumbMinLevel: LogLevel? = null
}
