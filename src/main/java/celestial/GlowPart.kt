package celestial

import yo.lib.mp.gl.landscape.core.LandscapePart

class GlowPart : LandscapePart() {
    private var box: SunGlow? = null

    override fun doAttach() {
        // The glow is drawn from the sky atlas, so there is no glow before the atlas is loaded.
        if (!view.skyPart.skyView.isAtlasLoaded) return
        val glow = SunGlow(view)
        container.addChild(glow)
        this.box = glow
    }

    override fun doDetach() {
        box?.dispose()
        box = null
    }
}
