package app.alerts

import com.syredor.app.data.domain.notifications.PushNotificationAlert
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * The alerts currently shown; each new list is emitted to pushAlertUpdates.
 */
class PushAlertStore {
    val alerts: BehaviorSubject<List<PushNotificationAlert>> = BehaviorSubject.createDefault(emptyList())
    val pushAlertUpdates: Observable<List<PushNotificationAlert>> = alerts.hide()
}
