// Stand-in for Amazon Device Messaging's client (com.amazon.device.messaging), which no registry
// serves. ADM is a system service of Amazon devices: it is supported where a service answers
// REGISTER; the registration id it hands back (see ADMMessageHandlerBase) is kept here.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class ADM {
  static final String ACTION_REGISTER = "com.amazon.device.messaging.intent.REGISTER";
  static final String PREFS = "com.amazon.device.messaging";
  static final String KEY_REGISTRATION_ID = "registration_id";

  private final Context context;

  public ADM(Context context) {
    this.context = context;
  }

  private ResolveInfo service() {
    return context.getPackageManager().resolveService(new Intent(ACTION_REGISTER), 0);
  }

  public boolean isSupported() {
    return service() != null;
  }

  /** The id from the last registration, or null before one has arrived. */
  public String getRegistrationId() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, null);
  }

  /** Asks the ADM service to register this app; the answer comes later to the app's receiver. */
  public void startRegister() {
    ResolveInfo info = service();
    Intent intent = new Intent(ACTION_REGISTER);
    intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
    intent.putExtra("app", context.getPackageName());
    context.startService(intent);
  }
}
