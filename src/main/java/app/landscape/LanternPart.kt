/*
 * Colors one lantern by its distance and shows its light only at night. It recomputes on attach
 * and whenever a context delta is full or light-related.
 */
package app.landscape

import app.common.Log2
import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class LanternPart(distance: Float, pathName: String) :
    LandscapePart(pathName) {

    init {
        this.distance = distance
    }

    private fun update() {
        val night = context.isNight
        val container = container
        val light = container.getChildByNameOrNull("light_mc")
        val body = container.getChildByNameOrNull("body_mc")
        // A lantern without body_mc logs a warning and leaves its light untouched.
        if (body == null) {
            Log2.warning("Lantern body missing, path=$path")
            return
        }
        setDistanceColorTransform(body, distance)
        // light_mc is optional; when present it is hidden by day and tinted with the light
        // transform at night.
        if (light != null) {
            light.setVisible(night)
            if (night) {
                setDistanceColorTransform(light, distance, "light")
            }
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            update()
        }
    }

    override fun doAttach() {
        update()
    }

    override fun doDetach() {}
}
