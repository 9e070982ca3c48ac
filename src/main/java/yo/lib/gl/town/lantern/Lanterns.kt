/*
 * Builds a set of numbered Lantern children at one distance and turns the wind model's speed into
 * a shared lantern wind force. The force is computed on attach and again on each wind change,
 * after which every Lantern child is told to react. The listener is added in doAttach and removed
 * in doDetach, so updates only arrive while attached.
 */
package yo.lib.gl.town.lantern

import kotlin.math.abs
import wind.WindModel
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

class Lanterns(lanternCount: Int, distance: Float, private val windModel: WindModel) : LandscapePart() {
    var lanternWindForce = 0f
        private set
    var nightLightMask: DisplayContainer? = null

    init {
        setDistance(distance)

        for(i in 0 until lanternCount) {
            add(Lantern(distance, "lantern${i + 1}"))
        }
    }

    private fun computeLanternWindForce(): Float {
        var windSpeed: Float = windModel.speed
        // wind speed is limited to the range -8..8
        if (abs(windSpeed) > 8f) {
            windSpeed = if (windSpeed > 0f) 8f else -8f
        }
        // Speed is clamped to -8..8 and then tripled, so speed 10 gives 24 and speed -3 gives -9.
        return windSpeed * 3f
    }

    private val onWindSpeedChange = { _: Any? ->
        lanternWindForce = computeLanternWindForce()
        val n = children.size
        for (i in 0 until n) {
            val child = children[i] as LandscapePart
            (child as? Lantern)?.onWindSpeedChange()
        }
    }

    override fun doAttach() {
        lanternWindForce = computeLanternWindForce()
        windModel.onChange.add(onWindSpeedChange)
    }

    override fun doDetach() {
        windModel.onChange.remove(onWindSpeedChange)
    }


    fun getLanternAtIndex(lanternIndex: Int): Lantern {
        return children[lanternIndex] as Lantern
    }
}
