/*
 * Turns the wind model's speed into the loop's volume and calls update() on every wind change, so
 * the loop follows gusts; dispose() unsubscribes before pausing the clip.
 */
package yo.lib.mp.gl.sound

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import wind.WindModel
import kotlin.math.abs
import kotlin.math.min

/**
 * The sound of the wind, louder as the wind blows harder; silent below 3 m/s.
 */
class WindSoundController(soundContext: SoundContext, private val windModel: WindModel) : LoopSoundController(soundContext, "wind_loop_1") {
    private val onWindChange = EventListener<Event> { update() }

    init {
        windModel.onChange.addListener(onWindChange)
    }

    override fun computeVolume(): Float {
        val speed = abs(windModel.speed)
        if (speed < 3f) return 0f
        // For example, 9 m/s gives (9 - 3) / 12 × 0.3 = 0.15, and 15 m/s or more caps at 0.3.
        return min(1f, (speed - 3f) / 12f) * 0.3f
    }

    override fun dispose() {
        windModel.onChange.removeListener(onWindChange)
        super.dispose()
    }
}
