/*
 * Runs one of five suspend tasks chosen by the kind code, reading its inputs from untyped fields
 * that run casts to the types each kind expects. The tasks are: uploading a file and reporting the
 * result to the web page as a JavaScript action, seeding per-user preference defaults, resolving a
 * per-account file path, writing a Long preference, and loading cached push responses. Callers
 * must pair each kind with matching target, input, extra and receiver values, because a mismatch
 * only shows up as a failed cast inside run.
 */
package app.webview2

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import app.account.AccountRepository
import app.di.ServiceLocator
import app.bridge.KeyedHandler
import app.network.AppLogger
import app.network2.PreferenceDefaults
import app.push.cache.SyreDorRepositoryHolder
import app.push.cache.RetrieveNotificationDataUseCaseParams
import app.settings.UserSettings
import com.syredor.app.R
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.app.ui.webview.javascript.Action
import com.syredor.app.ui.webview.javascript.UploadFile
import com.syredor.jmap.api.JmapApiException
import com.syredor.jmap.api.ProgressRequestBody
import com.syredor.jmap.api.RequestCancelledException
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.NotAuthenticatedException
import com.syredor.jmap.models.core.UserId
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import util.Extensions

/**
 * Suspend bodies of several bridge tasks, selected by [kind]. Kinds 3 and 4 work on the
 * receiver handed to [run] (the preferences being edited, or the calling scope).
 */
internal class BridgeCoroutine(
    private var target: Any?,
    private val input: Any?,
    private val extra: Any?,
    private val kind: Int,
) {
    /**
     * Leaves target null, which suits kinds 3 and 4. Kinds 0 to 2 cast target to a non-null type
     * and would throw on null.
     */
    constructor(
        input: Any?,
        extra: Any?,
        kind: Int,
    ) : this(null, input, extra, kind)

    /**
     * Returns Unit for kinds 0, 1 and 3, the File for kind 2, and the cached responses (or an
     * empty list) for any other kind. Only kind 3 and the else branch read the receiver.
     */
    suspend fun run(receiver: Any?): Any? =
        when (kind) {
            KIND_IMAGE_PASTE -> {
                val viewModel = (target as WebViewActivity).viewModel
                val file = input as UploadFile
                val fileId = file.appFileId
                val url = file.uploadUrl
                val body = extra as ProgressRequestBody
                with(viewModel) {
                    val subject = jsActionSubject
                    try {
                        // The body is registered under the file id before the upload starts. The
                        // cleanup at the end runs after success, cancellation and a
                        // JmapApiException, but not after the generic catch, which returns early.
                        uploadErrorFiles[fileId] = body
                        // With no current user this throws NotAuthenticatedException, which the
                        // generic handler below maps to "userNotFound".
                        val userId =
                            repository.preferences.currentUserOrNull
                                ?: throw NotAuthenticatedException(Credentials.NotAuthenticated)
                        val response =
                            repository.uploadAttachment(
                                userId,
                                url,
                                body,
                            )
                        val args =
                            Action.FileDidFinish.Args(
                                fileId,
                                response.code,
                                response.body,
                            )
                        val json =
                            ServiceLocator
                                .appComponent()
                                .moshiProvider()
                                .get()
                                .adapter(Action.FileDidFinish.Args::class.java)
                                .toJson(args)
                        // Success is reported by pushing a fileDidFinish script, carrying the
                        // server's response code and body, onto the JS action subject.
                        subject.onNext(
                            KeyedHandler(
                                "FM.doAction('fileDidFinish', $json);",
                                KeyedHandler.defaultCallback,
                            ),
                        )
                    } catch (e: RequestCancelledException) {
                        // Upload was cancelled, nothing to do
                    } catch (e: JmapApiException) {
                        // API errors go through the same fileDidFinish action, so the page
                        // receives the error's return code and body like a finished upload. A
                        // missing error body becomes a fixed message.
                        viewModel.logError(e)
                        val args =
                            Action.FileDidFinish.Args(
                                fileId,
                                e.returnCode,
                                e.returnErrorBody?.string() ?: "No body in error response",
                            )
                        val json =
                            ServiceLocator
                                .appComponent()
                                .moshiProvider()
                                .get()
                                .adapter(Action.FileDidFinish.Args::class.java)
                                .toJson(args)
                        subject.onNext(
                            KeyedHandler(
                                "FM.doAction('fileDidFinish', $json);",
                                KeyedHandler.defaultCallback,
                            ),
                        )
                    } catch (e: Exception) {
                        viewModel.logError(e)
                        // FileNotFoundException is itself an IOException, so it is tested before
                        // IOException. A missing file therefore reports "fileNotFound", not
                        // "offline".
                        viewModel.onFileUploadError(
                            fileId,
                            when (e) {
                                is NotAuthenticatedException -> "userNotFound"
                                is FileNotFoundException, is SecurityException ->
                                    "fileNotFound"

                                is IOException -> "offline"
                                else -> "unknown"
                            },
                        )
                        // Leaving here skips the cleanup below, so this file id stays in
                        // uploadErrorFiles.
                        return@with Unit
                    }
                    uploadErrorFiles.remove(fileId)
                    // Cancels and drops whatever uploadedFiles holds for this file id.
                    uploadedFiles[fileId]?.cancel()
                    uploadedFiles.remove(fileId)
                    Unit
                }
            }

            KIND_IMAGE_PASTE_INIT ->
                with(target as Context) {
                    @Suppress("UNCHECKED_CAST") val userId = input as UserId
                    @Suppress("UNCHECKED_CAST") val settings = extra as UserSettings
                    // The defaults from the five XML resources go into a store named per user; a
                    // raw id of "u1" gives "user_settings_u1". The user id is then written into
                    // settings.prefs.
                    PreferenceDefaults.setDefaultValues(
                        this,
                        "user_settings_${userId.rawValue}",
                        R.xml.notification_settings,
                        R.xml.general_notification_settings,
                        R.xml.email_settings,
                        R.xml.calendar_settings,
                        R.xml.message_action_settings,
                    )
                    settings.prefs
                        .edit()
                        .putString("userId", userId.rawValue)
                        .apply()
                }

            KIND_ACCOUNT_PATH -> {
                val repository = target as AccountRepository
                // The result is base/accountId/fileName. Only the account directory is created;
                // the file itself is left for the caller.
                val base = repository.lazyState.value as File
                @Suppress("UNCHECKED_CAST") val accountId = input as String
                @Suppress("UNCHECKED_CAST") val fileName = extra as String
                val dir = base.resolve(accountId)
                if (!dir.exists()) dir.mkdirs()
                val file = dir.resolve(fileName)
                file
            }

            KIND_PREFERENCE_PUT -> {
                // The receiver is the MutablePreferences being edited. Setting the key overwrites
                // any value it already holds.
                val preferences = receiver as MutablePreferences
                @Suppress("UNCHECKED_CAST") val key = input as Preferences.Key<Long>
                @Suppress("UNCHECKED_CAST") val value = extra as Long
                preferences[key] = value
                Unit
            }

            // KIND_PUSH_DATA
            else -> {
                // This branch serves KIND_PUSH_DATA and also any unknown kind code.
                val requestData = extra as RetrieveNotificationDataUseCaseParams
                val holder = input as SyreDorRepositoryHolder
                val repository = holder.syreDorRepository
                val scope = receiver as CoroutineScope
                try {
                    repository.loadCachedResponses(requestData.userId.rawValue)
                } catch (e: Exception) {
                    // On any failure the response table is cleared through deleteAll and the error
                    // is logged. An empty list is returned, so the caller gets no cached
                    // notifications rather than an exception. The scope is used only for the log
                    // tag.
                    repository.database.jsonResponseDao().deleteAll()
                    AppLogger.logError(
                        Extensions.logTag(scope),
                        "Failed to load cached notifications",
                        e,
                    )
                    emptyList()
                }
            }
        }

    companion object {
        /**
         * These codes are matched in run; code 4 has no branch of its own and falls to else.
         */
        const val KIND_IMAGE_PASTE = 0
        const val KIND_IMAGE_PASTE_INIT = 1
        const val KIND_ACCOUNT_PATH = 2
        const val KIND_PREFERENCE_PUT = 3
        const val KIND_PUSH_DATA = 4
    }
}
