package system

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Registers notification channels (Android 8 and later; before that there are none).
 */
object NotificationChannelHelper {
    /**
     * Creates the channel, or updates its name and description when it exists already.
     */
    @JvmStatic
    fun createChannel(context: Context, id: String, name: String, description: String, importance: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
