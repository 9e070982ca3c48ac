/*
 * Shakes a button by rotating it in 3000 ms cycles while it is on stage. start registers a
 * one-shot listener that centres the pivot once the button reaches the stage, and a tick listener
 * that advances elapsed and sets the rotation. stop unsubscribes the tick listener and sets the
 * rotation back to zero.
 */
package app.snooze

import app.sound.ClockController
import app.ui.Button2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import kotlin.math.PI
import kotlin.math.sin

internal class ShakeButtonController(private val ticker: ClockController, private val button: Button2) {
    private var elapsed: Long = 0

    private val addedListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            button.onAddedToStage.removeListener(this)
            button.validate()
            button.pivotX = button.width / 2
            button.pivotY = button.height / 2
        }
    }

    private val tickListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            if (button.stage == null) {
                return
            }
            elapsed += ticker.delayTime
            // t is the fraction of the current cycle and n the cycle count; for example, elapsed
            // 27100 gives n=9 and t≈0.033, a 60 degree spin.
            val t = (elapsed % 3000) / 3000f
            val n = (elapsed / 3000f).toLong()
            // Only the first 600 ms of a cycle moves; the shake swings up to 15 degrees, converted
            // to radians.
            if (t <= 0.2f) {
                // Every tenth cycle spins a full turn instead of shaking
                val angle = (if (n % 10 == 9L) ((t / 0.2f * 1 * 360).toDouble()) else sin((t / 0.2f * 20).toDouble()) * 15) * PI / 180f
                button.rotation = angle.toFloat()
            } else {
                button.rotation = 0f
            }
        }
    }

    fun start() {
        button.onAddedToStage.addListener(addedListener)
        ticker.onTick.addListener(tickListener)
    }

    fun stop() {
        ticker.onTick.removeListener(tickListener)
        button.rotation = 0f
    }

    companion object {
    }
}
