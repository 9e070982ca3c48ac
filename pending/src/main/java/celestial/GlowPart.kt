package celestial

import yo.lib.mp.gl.landscape.core.LandscapePart

class GlowPart : LandscapePart() {
    private lateinit var box: SunGlow

    override fun doAttach() {
        val glow = SunGlow(view)
        container.addChild(glow)
        this.box = glow
    }

    override fun doDetach() {
        // box is set only in doAttach, so detaching without a prior attach throws.
        box.dispose()
    }
}
