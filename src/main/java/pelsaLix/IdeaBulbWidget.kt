/*
 * Pulses a blue bulb sprite's tint on each tick of a shared clock while it is active. The tick
 * listener is attached at construction and added or removed by setActive.
 */
package pelsaLix

import color.ColorTransform
import app.common.App
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite
import app.landscape.stage.LandscapeStage
import app.sound.ClockController
import kotlin.math.absoluteValue

class IdeaBulbWidget(private val ticker: ClockController) {
    companion object {
        private const val NORMAL = 1
        private const val PULSE = 2
    }

    private var pulseState = NORMAL
    private var visible = true
    private val pulseListener: EventListener<Event> = EventListener {
        if (pulseState == PULSE) {
            // Triangle wave with a 2000 ms period: e.g. t % 2000 = 500 gives |0.25 - 0.5| × 0.7 +
            // 0.2 = 0.375, ranging 0.2 to 0.55.
            val value = (0.2f + 0.7f * ((App.timeMillis % 2000).toFloat() / 2000L - 0.5).absoluteValue).toFloat()
            ColorTransform.fillColor(bulb.requestColorTransform(), 0x1577C3, 0, value)
            bulb.applyColorTransform()
        }
    }
    val bulb: TextureSprite

    init {
        val atlas = LandscapeStage.instance.atlas
        bulb = TextureSprite(atlas.findRegion("idea-bulb"))
        bulb.setColor(0x1577C3)
        pulseState = PULSE
        startTicking()
    }

    fun setActive(active: Boolean) {
        // Repeated calls with the same value return early, so the listener is never added twice.
        if (visible == active) return
        visible = active
        if (active) {
            startTicking()
        } else {
            stopTicking()
        }
        bulb.isVisible = active
        // Calls the listener directly so the tint is refreshed at once rather than on the next
        // tick.
        pulseListener.onEvent(null)
    }

    private fun startTicking() {
        ticker.onTick.add(pulseListener)
    }

    private fun stopTicking() {
        ticker.onTick.remove(pulseListener)
    }

}
