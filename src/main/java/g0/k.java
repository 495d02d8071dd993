package g0;

import android.app.NotificationChannelGroup;

/** Channel-group helpers of API 28. */
public final class k {
    private k() {
    }

    /** The group is built without a description. */
    public static void a(NotificationChannelGroup group) {
        group.setDescription(null);
    }
}
