/*
 * Finishes once the tick time it accumulates reaches duration. Its own ticker listener is attached
 * only while the script is both playing and running, and it is attached or removed when play state
 * or ticker changes. Each tick adds the ticker's delayTime to elapsed. Reaching duration calls
 * finish, and doFinish detaches the listener.
 */
package rs.lib.mp.script

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.sound.ClockController

class TimerScript(duration: Long = 1000) : Script() {
    var duration: Long = 1000
    private var elapsed: Long = 0

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            this@TimerScript.tick(checkNotNull(ticker).delayTime)
        }
    }

    override fun doStart() {
        // Reset on every start, so a restart counts from zero.
        elapsed = 0L
        val ticker = ticker
        if (isPlay && ticker != null) {
            ticker.onTick.addListener(tickListener)
        }
    }

    override fun doTick(t: Long) {
        elapsed = elapsed + t
        // With duration 1000 and delayTime 16, elapsed is 992 after 62 ticks and 1008 on the 63rd,
        // which finishes.
        if (elapsed >= duration) {
            finish()
            return
        }
    }

    init {
        this.duration = duration
    }
    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
            // Pausing removes the listener; resuming adds it back only if the script is running.
            if (super.isPlay == value) return
            super.isPlay = value
            val ticker = ticker
            if (value) {
                if (isRunning && ticker != null) {
                    ticker.onTick.addListener(tickListener)
                }
            } else {
                ticker?.onTick?.removeListener(tickListener)
            }
        }
    override var ticker: ClockController?
        get() = super.ticker
        set(value) {
            super.ticker = value
            // A ticker assigned while playing and running gets the listener at once.
            if (isPlay && isRunning && value != null) {
                value.onTick.addListener(tickListener)
            }
        }

    override fun doFinish() {
        // cleanup
        ticker?.onTick?.removeListener(tickListener)
    }

}
