/*
 * Tints the "body" child, the optional "snow" child and the "lights" child of its container at
 * distance 1500. The lights are shown only while the seasonal decor reports garlands as visible.
 * Everything is recomputed on attach and on full or light context changes.
 */
package landscape.parts

import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayUtils
import yo.lib.mp.gl.landscape.core.LandscapePart

class LightsPart(path: String) : LandscapePart(path) {
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.fullChange || delta.lightChange) {
            update()
        }
    }

    override fun doAttach() {
        update()
    }

    override fun doDetach() {
    }

    private fun update() {
        // Garland visibility is read only here, so a change to it shows on the next attach or full
        // or light context change.
        val isOn = context.seasonalDecor.isGarlandsVisible()
        val bodyTransform = stage.bodyTransform
        LandscapeContext.applyTint(context, bodyTransform, 1500f, null)
        val lightTransform = stage.lightTransform
        LandscapeContext.applyTint(context, lightTransform, 1500f, "light")
        val lightsDob = container.getChildByNameOrNull("lights")
        DisplayUtils.setColorTransform(container.getChildByNameOrNull("body"), bodyTransform)
        val snowDob = container.getChildByNameOrNull("snow")
        snowDob?.let {
            val snowTransform = stage.snowTransform
            LandscapeContext.applyTint(context, snowTransform, 1500f, "snow")
            DisplayUtils.setColorTransform(snowDob, snowTransform)
        }
        // Unlike body and snow, "lights" is required, and a missing child throws
        // NullPointerException here.
        lightsDob!!.isVisible = isOn
        // When the lights are off they are hidden, and their color transform is left untouched.
        if (isOn) {
            DisplayUtils.setColorTransform(lightsDob, lightTransform)
        }
    }

    /**
     * The distance is set at construction and matches the 1500 used for tinting.
     */
    init {
        setDistance(1500f)
    }
}
