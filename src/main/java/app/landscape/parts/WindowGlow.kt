package app.landscape.parts

import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The glow around a house's lit windows ("glow_mc" in the house's art): shown only after dark, in
 * the light's own colour.
 */
class WindowGlow : LandscapePart("glow_mc") {

    override fun doAttach() {
        update()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) update()
    }

    private fun update() {
        val dob = dob ?: return
        dob.isVisible = context.isNight
        setDistanceColorTransform(dob, 700f, "light")
    }
}
