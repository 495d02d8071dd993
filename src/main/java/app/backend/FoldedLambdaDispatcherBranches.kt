/*
 * The branches of app.backend.LambdaDispatcher other than kinds 0 (the global Rx error handler that
 * SyredorApplication installs), 6 (the channel set-up's error filter) and 8 (the page-state
 * consumer). They belong to other versions and to library internals (Room's opener and statements,
 * DataStore preferences, OkHttp's DiskLruCache, Okio paths: a0.f_2, q3, i3, p3, f1, pb) and name
 * classes that exist nowhere (MultiSelectHomeFragment, ExecuteEHHCommand, ActionSheet,
 * ListPublisher, UsageTracker); nothing in the app builds these kinds. Moved here unchanged; this
 * file stays out of the build.
 */
package app.backend

import android.view.View
import app.commands.ExecuteEHHCommand
import app.dialogs.SheetDialog
import app.home.MultiSelectHomeFragment
import app.lists.ListPublisher
import app.network.AppLogger
import app.network.DownloadObserver
import app.network.NotificationContent
import app.network.NotificationHandler
import app.settings.UsageTracker
import app.sheets.ActionSheet
import app.storage.json.JsonResponse
import app.storage.json.JsonResponseDaoImpl
import com.syredor.app.application.SyredorApplication
import okhttp3.internal.cache.DiskLruCache
import java.io.IOException
import kotlin.NotImplementedError
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection

/**
 * kind picks the branch, target is the captured object and p1 the argument; each branch casts both
 * to what it needs. Side-effect branches return Unit, the last branch returns null, and the rest
 * return the delegated call's result.
 */
class FoldedLambdaDispatcherBranches(val kind: Int, val target: Any?) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            1 -> {
                val downloadObserver = target as DownloadObserver
                val it = p1 as Throwable
                // The throwable is not inspected; the observer only receives a null result.
                downloadObserver.onResult(null)
                return Unit
            }

            2 -> {
                val handler = target as NotificationHandler
                val contents = p1 as List<NotificationContent>
                // The notification data is built from all the contents first, because show takes
                // the built data, not the raw contents.
                val notificationData = handler.buildNotificationUseCase.build(contents)
                handler.showNotificationUseCase.show(notificationData)
                return Unit
            }

            3 -> {
                val sheet: SheetDialog = target as ActionSheet
                val view = p1 as View
                // The view argument is ignored, and the sheet is set to state 3 on every call.
                sheet.setState(3)
                return Unit
            }

            4 -> {
                val manager = target as a0.f_2
                val db = p1 as q3.a_2
                // Stores the opened database in the manager's h field.
                manager.h = db
                return Unit
            }

            5 -> {
                val database = target as i3.t_2
                val config = p1 as i3.c_2
                throw NotImplementedError()
            }

            7 -> {
                val callback = target as MultiSelectHomeFragment
                val show = p1 as Boolean
                // The Boolean is ignored, and the callback is always invoked with Unit.
                callback.invoke(Unit)
                return Unit
            }

            9 -> {
                val command = target as ExecuteEHHCommand
                val error = p1 as Throwable
                // As in kind 1, the error is dropped and the command receives a null result.
                command.onResult(null)
                return Unit
            }

            10 -> return TypeReference.a(target as TypeReference, p1 as KTypeProjection)
            11 -> {
                val list = target as List<*>
                val connection = p1 as p3.a_2
                // One statement is compiled once and reused for every element. use closes it when
                // the loop ends or throws.
                connection.q0("DELETE FROM `JSONResponse` WHERE `requestId` = ?").use { statement ->
                    for (element in list) {
                        // Null elements are skipped, so the list may hold nulls without failing.
                        if (element == null) continue
                        val jsonResponse = element as JsonResponse
                        statement.F(1, jsonResponse.requestId)
                        statement.l0()
                        // Resetting after each step lets the statement be rebound with the next
                        // requestId.
                        statement.reset()
                        connection.q0("SELECT changes()").use {
                            it.l0()
                            it.getLong(0)
                        }
                    }
                }
                return Unit
            }

            12 -> {
                val publisher = target as ListPublisher
                val items = p1 as List<*>
                // The incoming list is ignored, and subscribers always receive an empty list.
                publisher.items.onNext(emptyList())
                return Unit
            }

            13 -> {
                return DiskLruCache.e(target as DiskLruCache, p1 as IOException)
            }

            14 -> return (target as pb.u_2).onPathResult(p1 as pb.i0_2, "listRecursively")
            else -> {
                // Keeps only today's entry in each set-valued preference and stores how many were kept.
                val tracker = target as UsageTracker
                val preferences = p1 as f1.b_2
                val countKey = UsageTracker.COUNT_KEY
                var count = 0L
                // Only set-valued entries are touched, and the day key is computed for each entry.
                // For example, {today, yesterday} becomes {today} and adds 1 to count, while a set
                // without today is removed.
                for (entry in preferences.a().entries) {
                    if (entry.value is Set<*>) {
                        val key = entry.key as f1.d_2<Set<String>>
                        val value = entry.value as Set<*>
                        val today = tracker.dayKey(System.currentTimeMillis())
                        if (value.contains(today)) {
                            preferences.d(key, setOf(today))
                            count += 1L
                            continue
                        }
                        preferences.c(key)
                    }
                }
                // When no set kept today's entry, the count key is removed rather than stored as
                // 0.
                if (count == 0L) {
                    preferences.c(countKey)
                } else {
                    preferences.d(countKey, count)
                }
                return null
            }
        }
    }
}
