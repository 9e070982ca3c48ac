/*
 * Retries the foreground service start from a broadcast. scheduleAlarm sets an exact alarm one
 * second ahead that targets this receiver, and onReceive passes a START_ACTION broadcast to the
 * controller's onAlarm.
 */
package yo.host.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import alarms.ExactAlarms
import util.PendingIntentFactory
import app.host.YoHost
import app.common.Log2

class OngoingNotificationServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log2.info("OngoingNotificationServiceReceiver", "onReceive: $intent")
        if (intent == null) return
        // Other actions are ignored, and nothing happens when the host has no notification
        // controller.
        if (START_ACTION == intent.action) {
            val controller = YoHost.instance.notificationService
            controller?.onAlarm()
        }
    }

    companion object {
        private const val START_ACTION = "yo.host.service.START"
        fun scheduleAlarm(context: Context) {
            val canScheduleExactAlarms = ExactAlarms.canSchedule(context)
            Log2.info("OngoingNotificationServiceReceiver", "scheduleAlarm: canScheduleExactAlarms=$canScheduleExactAlarms")
            // Without exact-alarm permission no retry is scheduled at all.
            if (!canScheduleExactAlarms) {
                return
            }
            val intent = Intent(context, OngoingNotificationServiceReceiver::class.java)
            intent.setPackage(context.packageName)
            intent.action = START_ACTION
            // The fixed request code 42 with FLAG_CANCEL_CURRENT replaces any pending retry intent
            // instead of adding a second one.
            val pendingIntent = PendingIntentFactory.getBroadcast(context, 42, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            ExactAlarms.schedule(context, System.currentTimeMillis() + 1000, pendingIntent)
        }
    }
}
