/*
 * Dispatches onDayChange whenever the moment's time lands in a different day from the last check.
 * Checks run on every moment change and, while the moment is live, on a timer set just past the
 * next midnight. The first check runs in the constructor, so a dispatch happens then unless
 * TimeFormat.getDay returns 0.
 */
package app.sound

import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment

class MidnightTicker(private val moment: Moment) {
    @JvmField
    var onDayChange = Signal<Any?>()
    private val momentListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            checkDayChange()
        }
    }

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            checkDayChange()
        }
    }

    private val timer: DelayTimer
    private var lastDayStart: Long = 0L

    init {
        moment.onChange.addListener(momentListener)
        timer = DelayTimer(1000)
        timer.onTick.addListener(timerListener)
        checkDayChange()
    }

    private fun scheduleTick(delay: Long) {
        // Stopped first so a re-arm replaces the pending tick; when the moment is not live, the
        // timer stays stopped.
        timer.stop()
        if (!moment.isLive()) {
            return
        }

        val c = computeDelayToNextDay(delay)
        timer.setDelay(c)
        timer.start()
    }

    private fun checkDayChange() {
        val dayStart = moment.getTime()
        scheduleTick(dayStart)
        val day = TimeFormat.getDay(dayStart)
        if (lastDayStart == day) {
            return
        }

        lastDayStart = day

        onDayChange.dispatch(null)
    }

    private fun computeDelayToNextDay(time: Long): Long {
        // 1 second after midnight
        val dayDuration = TimeFormat.getDayStart(time)
        // If getDayStart returns the start of time's day, a time 15.5 hours into the day gives 24
        // h - 15.5 h + 1 s = 30,601,000 ms.
        return dayDuration + TimeUnit.HOURS.toMillis(24) + 1000 - time
    }

    fun dispose() {
        moment.onChange.removeListener(momentListener)
        timer.onTick.removeListener(timerListener)
        timer.stop()
    }
}
