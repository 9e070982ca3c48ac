/*
 * Relays screen on and off broadcasts as screenStateEvent, with the receiver registered on first
 * access to the object when Devices.screenBroadcastsEnabled is set. Both broadcasts dispatch the
 * same event without payload, so listeners must check the screen state themselves.
 */
package app.state

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.WindowManager

import rs.lib.mp.event.Signal

import app.common.AppContext

import app.display.DisplayUtils2

object ScreenStateMonitor {
    val screenStateEvent: Signal<Any> = Signal()
    val secondaryEvent: Signal<Any> = Signal()

    fun isLargeScreen(): Boolean =
        DisplayUtils2.isLargeScreen(AppContext.instance.getContext())

    /**
     * Returns one of the Surface.ROTATION_ constants for the default display.
     */
    fun getDisplayRotation(): Int {
        val wm = AppContext.instance.getContext()
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        return wm.defaultDisplay.rotation
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> screenStateEvent.dispatch()
                Intent.ACTION_SCREEN_OFF -> screenStateEvent.dispatch()
            }
        }
    }

    /**
     * Must stay below screenReceiver, since Kotlin runs initializers in textual order and the
     * receiver would otherwise still be null here.
     */
    init {
        if (Devices.screenBroadcastsEnabled) {
            val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            AppContext.instance.getContext().registerReceiver(screenReceiver, filter)
        }
    }
}
