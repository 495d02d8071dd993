/*
 * Builds a new Moshi on every get() rather than sharing one, so a caller that needs a single
 * instance has to keep it itself.
 */
package json

import app.di.ApplicationHolder
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.syredor.app.data.domain.notifications.MessageIdAdapter
import com.syredor.app.data.domain.notifications.PushNotificationAlertAdapter
import com.syredor.jmap.api.JmapInvocationAdapter
import com.syredor.jmap.api.TripleAdapter
import com.syredor.jmap.models.calendar.CalendarEventIdAdapter
import com.syredor.jmap.models.contacts.ContactDateAdapter
import com.syredor.jmap.models.contacts.ContactGroupIdAdapter
import com.syredor.jmap.models.contacts.ContactIdAdapter
import com.syredor.jmap.models.core.AccountIdAdapter
import com.syredor.jmap.models.core.JmapIdAdapter
import com.syredor.jmap.models.core.UserIdAdapter
import com.syredor.jmap.models.email.EmailIdAdapter
import com.syredor.jmap.models.email.MailboxIdAdapter
import com.syredor.jmap.models.email.ThreadIdAdapter
import injection.Provider

/**
 * Builds the app's Moshi with its own adapters.
 */
class MoshiFactory(val appHolder: ApplicationHolder, val index: Int) : Provider {
    /**
     * Moshi consults adapters in the order they are added, and addLast ones after all of them. The
     * id, alert, date and invocation adapters therefore take precedence over
     * KotlinJsonAdapterFactory for the types they handle, and reflection serves every other Kotlin
     * class.
     */
    override fun get(): Any = Moshi.Builder()
        .add(TripleAdapter())
        .add(AccountIdAdapter())
        .add(UserIdAdapter())
        .add(JmapIdAdapter())
        .add(MailboxIdAdapter())
        .add(EmailIdAdapter())
        .add(ThreadIdAdapter())
        .add(MessageIdAdapter())
        .add(PushNotificationAlertAdapter())
        .add(CalendarEventIdAdapter())
        .add(ContactGroupIdAdapter())
        .add(ContactIdAdapter())
        .add(ContactDateAdapter())
        .add(JmapInvocationAdapter.Factory)
        .addLast(KotlinJsonAdapterFactory())
        .build()
}
