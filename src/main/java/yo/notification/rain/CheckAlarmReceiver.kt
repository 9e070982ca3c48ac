package yo.notification.rain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.host.YoHost
import app.log.Logger

/**
 * Receives the scheduled rain-check alarm and starts the check once the host model is loaded.
 */
class CheckAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    Logger.i("RainCheckAlarmReceiver", "onReceive")
    YoHost.getInstance().loadModel { YoHost.getInstance().rainNotificationController.onAutomaticCheckAlarm() }
  }
}
