/*
 * Receives Firebase Cloud Messaging callbacks and routes them to one PushNotificationHandler,
 * which is built lazily and shared by all three callbacks. An incoming message is converted into a
 * push notification, cached on a background coroutine and then passed to the handler. A new
 * registration token goes into the handler's repository subject, and onDestroy disposes the
 * handler's subscriptions.
 */
package com.syredor.app.application.receivers

import android.app.job.JobScheduler
import android.os.Bundle
import app.notification.ConvertPushMessageParams
import app.notification.ConvertPushNotificationUseCase
import app.push.PushNotificationHandler
import app.push.ServiceModelFactory
import app.push.cache.CacheNotificationAction
import app.push.cache.CacheNotificationDataUseCaseParams as CacheNotificationDataParams
import app.push.cache.EmailCacheFetcher
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import core.LogLevel
import app.network.AppLogger as Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.Extensions

class FcmListenerService : FirebaseMessagingService() {

  /**
   * Built on first access. onDestroy reads it too, so the handler is created there if no message
   * or token ever arrived.
   */
  val container = lazy { ServiceModelFactory(this, 0).invoke() as PushNotificationHandler }
  val jobRunner = lazy { getSystemService(JobScheduler::class.java) }

  override fun onMessageReceived(message: RemoteMessage) {
    // Missing extras become an empty Bundle, so every lookup below returns null and falls back to
    // its default.
    val bundle = message.toIntent().extras ?: Bundle()

    try {
      val handler = container.value

      // The id is read from "google.message_id" first, then "message_id". If both are absent, the
      // info map gets placeholder text while messageId stays null. A null result from convert ends
      // handling, and nothing is cached or shown.
      val pushNotification = (handler.convertPushNotificationUseCase.get() as ConvertPushNotificationUseCase).convert(
        ConvertPushMessageParams(
          payload = message.data,
          info = mapOf(
            "id" to (bundle.getString("google.message_id") ?: bundle.getString("message_id") ?: "Missing id"),
            "collapseKey" to (bundle.getString("collapse_key") ?: "Missing collapseKey")),
          messageId = bundle.getString("google.message_id") ?: bundle.getString("message_id"),
        ),
      ) ?: return

      val cacheNotificationData = handler.cacheNotificationDataUseCase.get()
      val params = CacheNotificationDataParams(pushNotification)
      // Caching runs in the background so the notification is shown without waiting for it
      CoroutineScope(Dispatchers.IO).launch { CacheNotificationAction(params, cacheNotificationData as EmailCacheFetcher)() }
      handler.onPushNotification(pushNotification)
    } catch (error: Exception) {
      // Failures in conversion, cache setup or display are logged and not rethrown.
      Logger.e(LogLevel.ERROR, Extensions.logTag(this), error)
    }
  }

  override fun onNewToken(token: String) {
    val handler = container.value
    Logger.info(Extensions.logTag(handler), "New FCM token received")
    handler.repository.resultSubject.onNext(token)
  }

  override fun onDestroy() {
    super.onDestroy()
    val handler = container.value
    handler.disposables.value.dispose()
  }
}
