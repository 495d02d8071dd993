/*
 * Gives access to the notification manager and Play services availability, each created on first
 * use.
 */
package app.network

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.common.GoogleApiAvailability

class AppServices(val context: Context) {
    val notificationManager by lazy { NotificationManagerCompat.from(context) }

    val apiAvailability: GoogleApiAvailability by lazy { GoogleApiAvailability.getInstance() }
}
