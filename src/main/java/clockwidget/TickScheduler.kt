/*
 * Fires tickEvents from a DelayTimer and also whenever TimeServices reports a time change. start
 * does nothing while a timer exists, and stop detaches both listeners and drops the timer so that
 * start can run again. setInterval changes the delay of a running timer and of every later
 * restart.
 */
package clockwidget

import android.content.Context
import app.sound.DelayTimer
import app.sound.TimeServices
import app.common.AppContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

class TickScheduler {
    @JvmField
    var tickEvents = Signal<Event>()
    private var intervalMillis = 1000L
    private val context: Context = AppContext.context
    private var timer: DelayTimer? = null

    private val tickListener = EventListener<Any> {
        tickEvents.dispatch(null)
    }

    private val timerEventListener = EventListener<Event> {
        // Each firing stops the timer, dispatches, then restarts it with intervalMillis as read
        // after the dispatch, so a listener that calls setInterval sets the next delay.
        timer?.let {
            it.stop()
            tickEvents.dispatch(null)
            it.setDelay(intervalMillis)
            it.start()
        }
    }

    fun stop() {
        timer?.let {
            it.event.remove(timerEventListener)
            TimeServices.timeChangeEvent().remove(tickListener)
            it.stop()
            timer = null
        }
    }

    fun setInterval(value: Long) {
        intervalMillis = value
        timer?.setDelay(value)
    }

    fun start() {
        if (timer != null) {
            return
        }
        val timer = DelayTimer(intervalMillis)
        timer.event.add(timerEventListener)
        TimeServices.timeChangeEvent().add(tickListener)
        timer.start()
        this.timer = timer
    }

    companion object
}
