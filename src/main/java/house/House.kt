/*
 * Keeps a cached lantern wind force for the house and its Lantern child, computed from the
 * JapanLandscape wind model. Attaching computes the force and subscribes to the wind model's
 * change event, and detaching unsubscribes. On each wind change the force is recomputed first,
 * then every Lantern child is told, and it reads the new value back through getLanternWindForce.
 */
package house

import kotlin.math.abs
import app.landscape.japan.JapanLandscape
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart

class House : LandscapePart("house_mc") {

    /**
     * Zero until attach; afterwards holds the clamped, scaled value from computeLanternWindForce.
     */
    private var windForce = 0f

    init {
        add(Lantern("lantern1_mc"))
    }

    private val windListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Must run before the lanterns are notified, or they would read the previous force.
            updateWindForce()
            for (i in 0 until children.size) {
                val child = children[i]
                if (child is Lantern) {
                    child.onWindSpeedChange()
                }
            }
        }
    }

    override fun doStart() {
    }

    override fun doAttach() {
        updateWindForce()

        (landscape as JapanLandscape).windModel.onChange.add(windListener)
    }

    override fun doDetach() {
        (landscape as JapanLandscape).windModel.onChange.remove(windListener)
    }

    private fun updateWindForce() {
        windForce = computeLanternWindForce()
    }

    private fun computeLanternWindForce(): Float {
        val windModel = (landscape as JapanLandscape).windModel
        var force = windModel.speed
        // Limit the wind speed to +/-8 before converting it to a force
        if (abs(force) > 8f) {
            force = if (force > 0) 8f else -8f
        }

        return force.toFloat() * 3.0f
    }

    fun getLanternWindForce(): Float {
        return windForce
    }
}
