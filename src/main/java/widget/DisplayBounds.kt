package widget

import rs.lib.mp.pixi.ColorQuad

/**
 * A plain quad sized in whole pixels: the wallpaper's shade behind the status bar.
 */
open class DisplayBounds : ColorQuad() {
    fun setPixelSize(width: Int, height: Int) {
        setSize(width.toFloat(), height.toFloat())
    }
}
