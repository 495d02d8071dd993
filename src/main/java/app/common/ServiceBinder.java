/*
 * Minimal IInterface that pairs a binder with a descriptor string and returns the binder unchanged
 * from asBinder().
 */
package app.common;

import android.os.IBinder;
import android.os.IInterface;

public final class ServiceBinder implements IInterface {
    public final IBinder binder;
    public final String descriptor;

    public ServiceBinder(IBinder iBinder, String str) {
        this.binder = iBinder;
        this.descriptor = str;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
