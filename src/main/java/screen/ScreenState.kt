package screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import app.common.AppContext
import rs.lib.mp.event.Signal

/**
 * Whether the device's screen is on: [on] and [off] fire on the main thread as it turns on and off.
 */
object ScreenState {
    val on = Signal<Any?>()
    val off = Signal<Any?>()

    var isActive: Boolean = true
        private set

    init {
        val context = AppContext.getContext()
        isActive = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                isActive = intent.action == Intent.ACTION_SCREEN_ON
                if (isActive) on.dispatch(null) else off.dispatch(null)
            }
        }, filter)
    }
}
