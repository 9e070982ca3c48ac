/*
 * Handles the boot-completed broadcast by calling onBoot on the host's notification service when
 * that service is present; any other action, or a null action, is ignored.
 */
package yo.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.host.YoHost
import app.log.Logger

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.log("BootReceiver.onReceive()")
        val action = intent.action
        if (action == null) {
            return
        }
        if ("android.intent.action.BOOT_COMPLETED" == action) {
            val controller = YoHost.getInstance().notificationService
            controller?.onBoot()
        }
    }
}
