package app.sound

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.common.AppContext
import rs.lib.mp.event.Signal

/**
 * The device clock for the clock widgets: the formatter of their time text, and a signal on the
 * main thread each time the user sets the time or the time zone changes.
 */
object TimeServices {
    private val formatter = DateFormatter()
    private var timeChange: Signal<Any>? = null

    @JvmStatic
    fun formatter(): DateFormatter = formatter

    @JvmStatic
    fun timeChangeEvent(): Signal<Any> {
        timeChange?.let { return it }
        val signal = Signal<Any>()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        AppContext.getContext().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                signal.dispatch(null)
            }
        }, filter)
        timeChange = signal
        return signal
    }
}
