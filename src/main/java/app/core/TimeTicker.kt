/*
 * Dispatches tickSignal on the main thread about once a minute, just after each minute boundary,
 * between start and stop. Each tick schedules the next one from the current time, so delays don't
 * build up.
 */
package app.core

import app.common.App
import app.common.Log2
import app.sound.TimeFormat
import rs.lib.mp.event.Signal

class TimeTicker {
    private val tickTask: () -> Unit = tick@{
        Log2.debug("TimeTicker", "onTick")
        if (!started) return@tick
        tickSignal.dispatch()
        scheduleNextTick()
    }

    @JvmField
    val tickSignal = Signal<Any>()
    var started = false
        private set


    private fun scheduleNextTick() {
        // Example: m at 20.3 s past a minute gives 60000 + 500 - 20300 = 40200 ms.
        val m = App.now()
        // fires half a second after the next minute starts
        val delay = (TimeFormat.floorToMinute(m) + 60000L + 500L - m)
        Log2.debug("TimeTicker", "queueNextTick: next after $delay ms")
        App.mainThread().postDelayed(tickTask, delay)
    }

    fun start() {
        Log2.debug("TimeTicker", "start")
        check(!started)
        if (started) return
        started = true
        scheduleNextTick()
    }

    fun stop() {
        Log2.debug("TimeTicker", "stop")
        check(started)
        if (!started) return
        started = false
        App.mainThread().removeCallback(tickTask)
    }
}
