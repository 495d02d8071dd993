/*
 * Handles dialog button clicks, with kind choosing the action. Kind 0 treats target as a Context,
 * schedules an alarm that relaunches the app's web view activity and ends the process. Any other
 * kind treats target as a PendingIntent, sends it and closes the dialog.
 */
package app.devicesettings

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import com.syredor.app.ui.webview.WebViewActivity
import app.network.AppLogger
import kotlin.system.exitProcess
import util.Extensions

class ClickAction(
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            // Schedules a relaunch of the app and then exits the process.
            0 -> {
                val context = target as Context
                AppLogger.logInfo(Extensions.logTag(context), "scheduling restart")
                val restartIntent = WebViewActivity.createIntent(context)
                restartIntent.action = "android.intent.action.MAIN"
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1, and
                // FLAG_IMMUTABLE is required when targeting Android 12 or later.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    1,
                    restartIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                        or PendingIntent.FLAG_IMMUTABLE,
                )
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + 100,
                    pendingIntent,
                )
                AppLogger.logInfo(Extensions.logTag(context), "shutting down")
                // Ends the process at once. The alarm set 100 ms ahead then starts the activity
                // again in a new process.
                exitProcess(0)

            }
            // Sends the captured pending intent and closes the dialog.
            else -> {
                val pendingIntent = target as PendingIntent
                // send throws PendingIntent.CanceledException if the intent was cancelled, and in
                // that case the dialog stays open.
                pendingIntent.send(0)
                dialog.dismiss()
            }
        }
    }
}
