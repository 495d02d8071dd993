package notificationcompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import androidx.core.app.NotificationManagerCompat;
import g0.d0_2;

/**
 * The app's handle on the notification manager: the context and the platform manager the
 * notification use cases work on, with NotificationManagerCompat doing the work.
 */
public class CompatNotificationManager {
    /** Guards the creation of the shared side-channel manager. */
    public static final Object f = new Object();
    /** The shared side-channel manager, created on first use. */
    public static d0_2 g;

    public final Context a;
    public final NotificationManager b;
    private final NotificationManagerCompat compat;

    public CompatNotificationManager(Context context) {
        a = context;
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        compat = NotificationManagerCompat.from(context);
    }

    /** The shared "general" channel, or null while it does not exist. */
    public NotificationChannel a() {
        return compat.getNotificationChannel("general");
    }

    /** Whether the user lets the app post notifications. */
    public Status currentStatus() {
        return new Status(compat.areNotificationsEnabled());
    }

    public static final class Status {
        public final boolean enabled;

        Status(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
