/*
 * Derives a notification id by hashing the id's raw string value.
 */
package app.notification

import app.usecase.Predicate
import com.syredor.jmap.models.core.JmapId

class GetNotificationIdUseCase : Predicate<JmapId> {

    override fun invoke(params: JmapId): Int {
        return params.rawValue.hashCode()
    }
}
