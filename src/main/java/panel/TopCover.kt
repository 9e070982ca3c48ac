package panel

import rs.lib.mp.pixi.ColorQuad

/**
 * The wallpaper's top shade: opaque black along the top edge fading to clear at the bottom, so the
 * status bar stays readable over a bright sky (the bottom cover's mirror).
 */
class TopCover : ColorQuad() {
    init {
        setVertexColor(0, 0xff000000L.toInt())
        setVertexColor(1, 0xff000000L.toInt())
        setVertexColor(2, 0)
        setVertexColor(3, 0)
    }
}
