package g0;

import android.app.Notification;

/** One notification queued for the side channel: the package, its id and the notification. */
public class a0_2 {
    public final String a;
    public final int b;
    public final Notification c;

    public a0_2(String packageName, int id, Notification notification) {
        a = packageName;
        b = id;
        c = notification;
    }
}
