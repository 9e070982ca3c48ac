package yo.notification.rain

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.log.Logger

/**
 * Hides the rain warning (notification id 32), at noon or when the warning is turned off.
 */
class CancelNotificationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    Logger.i("CancelRainNotificationReceiver", "onReceive")
    if (context == null) return
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancel(32)
  }
}
