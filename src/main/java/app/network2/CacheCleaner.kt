/*
 * Frees space in the app's cache from suspend functions that yield between files, so a cancelled
 * coroutine stops mid-scan. trimCache compares the cache usage the system reports with the app's
 * cache quota, then deletes the oldest files until usage falls under the quota. deleteOldFiles
 * removes files older than a cutoff. The shared instance lives in PreferenceDefaults.
 */
package app.network2

import android.os.storage.StorageManager
import app.network.AppLogger
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.yield
import util.Extensions

class CacheCleaner {

    suspend fun trimCache(storageManager: StorageManager, cacheDir: File) {

        val cacheSize: Long
        val storageAvailable: Long
        // Any failure while reading the storage figures ends the trim quietly, with nothing logged
        // or deleted.
        try {
            val uuid = storageManager.getUuidForPath(cacheDir)
            cacheSize = storageManager.getCacheSizeBytes(uuid)
            storageAvailable = storageManager.getCacheQuotaBytes(uuid)
        } catch (e: Throwable) {
            return
        }

        val message = listOf(
            "Checking if cache needs cleanup.",
            "Available storage: ${storageAvailable / 1_000_000} MB.",
            "Current usage: ${cacheSize / 1_000_000} MB.",
        ).joinToString(" ")
        AppLogger.logInfo(Extensions.logTag(this), message)

        if (cacheSize <= storageAvailable) {
            AppLogger.logInfo(Extensions.logTag(this), "No cache cleanup needed.")
            return
        }

        var foundCacheSize = cacheSize
        val files = try {
            cacheDir.listFiles()
        } catch (e: Throwable) {
            null
        }

        // Only regular files directly in cacheDir are considered, oldest modification time first,
        // and subdirectories are left alone. Example: with 120 MB used and a 100 MB quota, the
        // oldest files are deleted until the running total drops below 100 MB, and the rest are
        // skipped.
        files
            ?.filter { it.isFile }
            ?.sortedWith(compareBy<File> { it.lastModified() })
            ?.forEach { file ->
                if (foundCacheSize < storageAvailable) return@forEach

                yield()

                try {
                    // length() is 0 once the file is deleted
                    val fileSize = file.length()
                    file.delete()
                    foundCacheSize -= fileSize
                } catch (e: Exception) {
                    AppLogger.logError(
                        Extensions.logTag(PreferenceDefaults.cacheCleaner),
                        "Unable to delete file: ${file.name}",
                        e
                    )
                }
            }

        AppLogger.logInfo(
            Extensions.logTag(this),
            "Finished cache cleanup. New cache size: ${foundCacheSize / 1_000_000} MB"
        )
    }

    suspend fun deleteOldFiles(maxAge: Long, timeUnit: TimeUnit, dir: File) {
        AppLogger.logInfo(Extensions.logTag(this), "Clearing old files from ${dir.path}")
        if (!dir.exists() || !dir.isDirectory) return
        val files = dir.listFiles()
        // The cutoff is now minus the age in milliseconds; for example, maxAge 7 with DAYS removes
        // files last modified more than 604,800,000 ms ago.
        val maxAgeMs = TimeUnit.MILLISECONDS.convert(maxAge, timeUnit)
        val cutoffTime = System.currentTimeMillis() - maxAgeMs

        files
            ?.filter { it.isFile }
            ?.forEach { file ->
                yield()
                if (file.lastModified() < cutoffTime) {
                    file.delete()
                }
            }
    }

    companion object {
        val instance: CacheCleaner get() = PreferenceDefaults.cacheCleaner
    }
}
