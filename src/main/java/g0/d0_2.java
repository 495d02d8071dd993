package g0;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import androidx.core.app.NotificationManagerCompat;

/**
 * Side-channel manager: queued notifications (message 0, an a0_2) are handed on a background
 * thread to NotificationManagerCompat, which delivers notifications marked for the side channel
 * to the side-channel services.
 */
public class d0_2 implements Handler.Callback {
    public final Handler j;
    private final Context context;

    public d0_2(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("NotificationManagerCompat");
        thread.start();
        j = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != 0) {
            return false;
        }
        a0_2 task = (a0_2) msg.obj;
        NotificationManagerCompat.from(context).notify(null, task.b, task.c);
        return true;
    }
}
