/*
 * Runs a Script off a DelayTimer: start() hooks onTick to the timer's events, the isPlay setter
 * pauses or resumes the timer, and finish() stops it and unhooks the listener before the base
 * finish.
 */
package rs.lib.mp.script

import app.common.DebugFlags
import app.common.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.sound.DelayTimer

open class TimerScript2(timeout: Long = 33) : Script() {

    protected var duration: Long = 0

    /**
     * The timeout is scaled by DebugFlags.timeScale, e.g. 33 at a scale of 2 gives 66.
     */
    var timer = DelayTimer((timeout * DebugFlags.timeScale).toLong())

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            onTick(e)
        }
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
            if (isPlay == value) return
            super.isPlay = value
            updateTimer()
        }

    override fun start() {
        super.start()
        updateTimer()
        timer.event.addListener(tickListener)
    }

    override fun finish() {
        if (false == isRunning) {
            Log2.warning("TimerScript.finish(), unexpected call, the script is not running")
            return
        }
        timer.stop()
        timer.event.removeListener(tickListener)
        super.finish()
    }

    protected open fun onTick(e: Event) {}

    /**
     * The timer runs only while the script is both playing and running.
     */
    private fun updateTimer() {
        if (isPlay && isRunning) {
            timer.start()
        } else {
            timer.stop()
        }
    }

}
