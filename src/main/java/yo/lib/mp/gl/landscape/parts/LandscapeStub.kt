package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.pixi.ColorQuad
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A plain quad covering the land below landTop while a photo fades in.
 */
class LandscapeStub(val view: LandscapeView) : ColorQuad() {
    init {
        name = "landscapeStub"
    }

    fun setSize(w: Int, h: Int) {
        setSize(w.toFloat(), h.toFloat())
    }

    fun setSize(w: Int, h: Float) {
        setSize(w.toFloat(), h)
    }
}
