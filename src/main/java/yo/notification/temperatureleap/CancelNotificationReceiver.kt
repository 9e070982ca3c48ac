/*
 * Handles a broadcast by removing the notification posted with id 33. A null context is ignored,
 * since the system service cannot be reached without one.
 */
package yo.notification.temperatureleap

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.log.Logger

class CancelNotificationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    Logger.i("CancelTemperatureLeapNotificationReceiver", "onReceive")
    if (context == null) return
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancel(33)
  }
}
