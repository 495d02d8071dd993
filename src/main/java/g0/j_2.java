package g0;

import android.app.NotificationChannel;

/** Builder of a notification channel: id and importance, then name (b), description (d), group (e), badge (k). */
public class j_2 {
    private final String id;
    private final int importance;
    public CharSequence b;
    public String d;
    public String e;
    public boolean k;

    public j_2(String id, int importance) {
        this.id = id;
        this.importance = importance;
    }

    /** The platform channel. */
    public NotificationChannel a() {
        NotificationChannel channel = new NotificationChannel(id, b, importance);
        channel.setDescription(d);
        channel.setGroup(e);
        channel.setShowBadge(k);
        return channel;
    }
}
