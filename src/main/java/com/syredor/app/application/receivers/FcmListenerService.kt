package com.syredor.app.application.receivers

import android.app.job.JobScheduler
import caching.CacheNotificationDataParams
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import conversion.PushMessage
import core.LogLevel
import core.Logger
import app.di.AppComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import reader.PreferenceReader

class FcmListenerService : FirebaseMessagingService() {

  /**
   * Lazy so the component is looked up only after the service has its context attached, and only
   * once.
   */
  val container = lazy { (PreferenceReader.from(this).component() as AppComponent).pushNotificationHandlerProvider.get() }
  val jobRunner = lazy { getSystemService(JobScheduler::class.java) }

  override fun onMessageReceived(message: RemoteMessage) {
    val bundle = message.c

    try {
      val handler = container.value

      // The id falls back from "google.message_id" to "message_id" and then to a placeholder,
      // while `from` stays null. A null result from convert drops the message without caching or
      // showing it.
      val pushNotification = handler.convertPushNotificationUseCase.get().convert(
        PushMessage(
          data = message.data,
          extras = mapOf(
            "id" to (bundle.getString("google.message_id") ?: bundle.getString("message_id") ?: "Missing id"),
            "collapseKey" to (bundle.getString("collapse_key") ?: "Missing collapseKey")),
          from = bundle.getString("google.message_id") ?: bundle.getString("message_id"),
        ),
      ) ?: return

      val cacheNotificationData = handler.cacheNotificationDataUseCase.get()
      val params = CacheNotificationDataParams(pushNotification)
      // Caching runs in the background so the notification is shown without waiting for it
      CoroutineScope(Dispatchers.IO).launch { cacheNotificationData.run(params) }
      handler.onPushNotification(pushNotification)
    } catch (error: Exception) {
      Logger.log(LogLevel.ERROR, io.sentry.config.a_2.I(this), error)
    }
  }

  override fun onNewToken(token: String) {
    val handler = container.value
    Logger.info(io.sentry.config.a_2.I(handler), "New FCM token received")
    // Subscribers to resultSubject receive each new token.
    handler.repository.resultSubject.onNext(token)
  }

  override fun onDestroy() {
    super.onDestroy()
    val handler = container.value
    // Reading container here creates the handler even if no message or token was handled.
    handler.disposables.value.dispose()
  }
}
