/*
 * Makes a button pulse in size in 4000 ms cycles while it is on stage. start subscribes two
 * listeners. The first fires once when the button reaches the stage, centres its pivot so it
 * scales from the middle, and removes itself. The second advances elapsed by the ticker's delay on
 * each tick and sets the scale. stop only unsubscribes the tick listener.
 */
package app.snooze

import app.sound.ClockController
import app.ui.Button2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Rect2
import kotlin.math.PI
import kotlin.math.cos

internal class PulseButtonController(private val ticker: ClockController, private val button: Button2) {
    private var elapsed: Long = 0
    private var overlay: Rect2? = null

    private val addedListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            button.getIcon()!!.setSizeMode(4)
            button.getLabel()!!.setTextColor(4)
            button.onAddedToStage.removeListener(this)
            button.validate()
            button.pivotX = button.width / 2
            button.pivotY = button.height / 2
        }
    }

    private val tickListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            // Ticks while off stage are skipped and do not advance elapsed, so the cycle pauses.
            if (button.stage == null) {
                return
            }
            if (overlay == null) {
                // Waits until the button has a laid-out width before recording its bounds.
                if (button.width == 0f) return
                overlay = Rect2().also {
                    it.left = button.x
                    it.top = button.y
                    it.width = button.width
                    it.height = button.height
                }
            }
            elapsed += ticker.delayTime
            // Over each cycle the scale eases from 1 up to about 1.2 during the first 30%, holds
            // until 35%, then eases back down; at t=0.15, cos(1.5π)=0 gives dt 0.5 and scale 1.1.
            val t = (elapsed % 4000) / 4000f
            val dt: Float
            if (t < 0.3f) {
                dt = (cos((t / 0.3f + 1) * PI) / 2 + 0.5).toFloat()
            } else if (t < 0.35f) {
                dt = 1f
            } else {
                dt = 1 - (cos(((t - 0.35f) / 0.7f + 1) * PI) / 2 + 0.5).toFloat()
            }
            val scale = 1 + dt * 0.20000005f
            button.scaleX = scale
            button.scaleY = scale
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
