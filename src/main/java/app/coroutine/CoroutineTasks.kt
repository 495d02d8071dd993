/*
 * Runs one of five suspend tasks, chosen by `mode`, from an untyped `receiver` and `argument`: a
 * version comparison, a check for missing preference keys, a storage report pushed to the web
 * page, a daily configurator refresh, and a metadata lookup for a content URI. Each branch casts
 * `receiver` or `argument` to the type it needs, so passing the wrong types fails with a cast
 * error. The storage branch catches its query errors and sends -1 values instead. The configurator
 * branch logs fetch errors and returns without saving anything. The content URI branch turns every
 * access failure into a FileNotFoundException.
 */
package app.coroutine

import android.content.SharedPreferences
import android.net.Uri
import android.os.Process
import app.account.AccountRepository
import app.bridge.KeyedHandler
import app.network.AppLogger
import logging.LogLevel
import app.network.UnexpectedError
import app.network2.ContentUriSizer
import app.push.cache.TransferCookiesUseCase
import app.push.cache.TransferCookiesUseCaseParams
import app.settings.AppSettings
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.app.ui.webview.javascript.Action
import com.squareup.moshi.Moshi
import app.endpoints.EndpointKeys
import app.attachments.FileInfo
import locator.ServiceLocator
import migration.EmptySetMarker
import androidx.datastore.preferences.core.MutablePreferences
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date
import java.util.UUID
import util.Extensions

/**
 * `mode` picks the branch in `execute`. `receiver` is read by modes 0 and 1 and by any mode above
 * 3; `argument` is read by every mode.
 */
class CoroutineTasks(
    val mode: Int,
    val receiver: Any?,
    val argument: Any?
) {

    /**
     * Returns a Boolean for modes 0 and 1, Unit for modes 2 and 3, and a FileInfo for any other
     * mode.
     */
    suspend fun execute(): Any? {
        when (mode) {
            // Returns false for any receiver that is not a CachedVersion. A version equal to the
            // cached one counts as true.
            0 -> return receiver is CachedVersion && receiver.version <= ((argument as CachedVersion).version)
            1 -> {
                // Collects the names of all stored keys, so the required names can be compared as
                // plain strings.
                val keys = (receiver as MutablePreferences).asMap().keys
                val keyNames = ArrayList<String>(keys.size)
                for (entry in keys) {
                    keyNames.add(entry.name)
                }
                @Suppress("UNCHECKED_CAST")
                val required = argument as Set<String>
                // This is an identity check, so only the marker object itself short-circuits to
                // true. Another set with the same contents goes on to the key comparison.
                if (required === EmptySetMarker.allKeys) return true
                // True when at least one required name is not stored. For example, stored {a, b}
                // and required {a, c} gives true. An empty required set that is not the marker
                // gives false.
                return required.any { it !in keyNames }
            }
            2 -> {
                val activity = argument as WebViewActivity

                // Any exception thrown while querying is caught, and all three values then fall
                // back to -1. A null storageStatsManager gives -1 for just the value it was needed
                // for.
                return runCatching {
                    val storageUtils = activity.storageUtils
                    val stats1 = storageUtils.storageStatsManager
                    val total = stats1?.getTotalBytes(storageUtils.storageUuid) ?: -1L
                    val stats2 = activity.storageUtils.storageStatsManager
                    val used = if (stats2 == null) {
                        -1L
                    } else {
                        val helper = activity.storageUtils
                        // If the helper's context is not a WebViewActivity, this cast throws and
                        // `runCatching` turns the result into three -1 values.
                        val owner = helper.context as WebViewActivity
                        val stats = stats2.queryStatsForPackage(
                            helper.storageUuid,
                            owner.packageName,
                            Process.myUserHandle()
                        )
                        // The used figure counts app and data bytes only, not cache bytes.
                        stats.appBytes + stats.dataBytes
                    }
                    val stats = activity.storageUtils.storageStatsManager
                    val available = stats?.getFreeBytes(activity.storageUtils.storageUuid) ?: -1L
                    Triple(total, used, available)
                }.getOrElse {
                    Triple(-1L, -1L, -1L)
                }.let { triple ->
                    val (total, used, available) = triple
                    val payload = Action.SetAppStorage.Args(
                        total,
                        used,
                        Action.SetAppStorage.Args.UsageDetails(available)
                    )
                    val providers = ServiceLocator.appComponent()
                    // This line is outside `runCatching`, so a null provider result throws here
                    // and is not turned into -1 values.
                    val moshi: Moshi = providers.moshiProvider().get()!!
                    val adapter = moshi.adapter(Action.SetAppStorage.Args::class.java)
                    val json = adapter.toJson(payload)
                    // The JSON is inserted as the second argument of the page script call.
                    activity.viewModel.forwardJsAction(
                        KeyedHandler(
                            "FM.doAction('setAppStorage', $json);",
                            KeyedHandler.dispatcher
                        )
                    )
                    Unit
                }
            }
            3 -> {
                val settings = argument as AccountRepository
                // This is the time in milliseconds since the last successful refresh. For example,
                // an update 10 hours ago gives 36,000,000, which is below 86,400,000, so the
                // method returns without fetching.
                val persisted = Date().time - settings.preferences.configuratorUpdated
                // Refresh the configurator at most once a day
                if (persisted < 86400000L) {
                    return Unit
                }

                // On any fetch failure, nothing is stored and the timestamp is left as it was, so
                // the next call tries again.
                val configurator = try {
                    val raw = settings.jmapApi.getConfigurator(settings.preferences.configuratorUrl)
                    // Four specific `appUrl` values are each replaced with a paired value; every
                    // other endpoint is kept unchanged.
                    val endpoints = raw.endpoints.map { endpoint ->
                        when (endpoint.appUrl) {
                            "https://dogfood.provider.example/mail/" -> endpoint.copy(appUrl = "https://dogfoodapp.provider.example/mail/")
                            "https://beta.provider.example/mail/" -> endpoint.copy(appUrl = "https://betaapp.provider.example/mail/")
                            "https://qa.provider.example/mail/" -> endpoint.copy(appUrl = "https://qaapp.provider.example/mail/")
                            "https://www.provider.example/mail/" -> endpoint.copy(appUrl = "https://app.provider.example/mail/")
                            else -> endpoint
                        }
                    }
                    raw.copy(endpoints = endpoints)
                } catch (error: Exception) {
                    AppLogger.logException(
                        UnexpectedError("Failed to download configurator"),
                        Extensions.logTag(this),
                        error
                    )
                    return Unit
                }

                // A config with no endpoints is also not stored, and the timestamp is not
                // advanced.
                if (configurator.endpoints.isEmpty()) {
                    AppLogger.logEvent(UnexpectedError("Config file contains no endpoints"), LogLevel.INFO, Extensions.logTag(this), null)
                    return Unit
                }

                // The old selection and `apiUrl` must be read before `internalConfigData` is
                // overwritten. Otherwise both selections would come from the new config and the
                // comparison below could not detect a change.
                val oldSelected = settings.preferences.findSelectedEndpoint()
                val apiUrl = settings.preferences.apiUrl
                settings.preferences.internalConfigData = configurator
                val newTime = Date().time
                // The timestamp advances only after a configurator with endpoints has been stored.
                settings.preferences.configuratorUpdated = newTime
                val newSelected = settings.preferences.findSelectedEndpoint()

                // Cookies are transferred only when both selections exist and their base URLs
                // differ. If either selection is null, nothing is transferred.
                if (oldSelected != null && newSelected != null &&
                    EndpointKeys.toBaseUrl(oldSelected) != EndpointKeys.toBaseUrl(newSelected)
                ) {
                    // The cookies are copied from the old endpoint's base URL.
                    val oldBaseUrl = EndpointKeys.toBaseUrl(oldSelected)
                    (settings.transferCookies.get() as TransferCookiesUseCase).transferCookies(
                        TransferCookiesUseCaseParams(
                            oldSelected,
                            newSelected,
                            oldBaseUrl,
                            apiUrl
                        )
                    )
                }
                return Unit
            }
            else -> {
                // Handles every mode other than 0 to 3.
                val helper = receiver as ContentUriSizer
                val contentResolver = helper.resolver
                val uri = argument as Uri
                // Opens and immediately closes a descriptor to check that the URI can be read. The
                // FileNotFoundException thrown for a null descriptor is itself an IOException, so
                // it is caught below and wrapped again as "Cannot access file".
                try {
                    val descriptor = contentResolver.openAssetFileDescriptor(uri, "r")
                        ?: throw FileNotFoundException("Cannot open file descriptor for $uri")
                    descriptor.close()
                } catch (error: IOException) {
                    throw FileNotFoundException("Cannot access file: $uri").initCause(error)
                } catch (error: SecurityException) {
                    throw FileNotFoundException("Permission denied for file: $uri").initCause(error)
                } catch (error: Exception) {
                    throw FileNotFoundException("Unknown error occurred while trying to access file: $uri").initCause(error)
                }
                var fileName: String? = null
                try {
                    // The `_data` column is used only when `_display_name` is absent, meaning its
                    // index is -1. A display-name column that holds null leaves `fileName` null.
                    val cursor = contentResolver.query(uri, arrayOf("_display_name", "_data"), null, null, null)
                    if (cursor != null) {
                        cursor.use { result ->
                            if (result.moveToFirst()) {
                                val displayIndex = result.getColumnIndex("_display_name")
                                if (displayIndex > -1) {
                                    fileName = result.getString(displayIndex)
                                } else {
                                    val dataIndex = result.getColumnIndex("_data")
                                    if (dataIndex > -1) {
                                        fileName = result.getString(dataIndex)
                                    }
                                }
                            }
                        }
                    }
                } catch (error: Exception) {
                    // Failures while reading the name are logged and swallowed, so the code falls
                    // through to the random name.
                    AppLogger.logError(Extensions.logTag(receiver), "Error occurred while trying to read name of content:// file uri: $uri", error)
                }
                // The fallback name is a bare UUID with no extension.
                val safeFileName = fileName ?: UUID.randomUUID().toString()
                val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
                // The size comes from the helper's `getSize`, which is called after the access
                // check has passed.
                val fileSize = helper.getSize(uri)
                return FileInfo(safeFileName, uri.toString(), mimeType, fileSize)
            }
        }
    }
}
