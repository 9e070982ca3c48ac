/*
 * Base for a snow sheet renderable. Changing mode, density or size to a new value calls the
 * subclass's redraw at once, and equal values are ignored. windSpeed, color and isPlay are only
 * stored here and trigger no redraw.
 */
package precipitation

import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture

abstract class SnowSheet2(val texture: MpTexture) : GlRenderable() {
    var isPlay = false
    private var size = 0
    var mode: String? = "snow"
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var density = 1.0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var windSpeed = 0f
    val color = floatArrayOf(1f, 1f, 1f, 1f)

    // The sheet size is the diagonal of the given rectangle
    fun setSize(w: Int, h: Int) {
        // Example: 300x400 gives sqrt(90000 + 160000) = 500; a fractional root is truncated toward
        // zero.
        val hypotenuse = Math.sqrt((w * w + h * h).toDouble()).toInt()
        // An unchanged diagonal skips the redraw, so repeated layouts at the same size do no work.
        if (size == hypotenuse) {
            return
        }
        size = hypotenuse
        invalidate()
    }

    protected abstract fun redraw()

    protected fun invalidate() {
        // Redraw runs synchronously inside the setter that changed the value.
        redraw()
    }

    protected fun getSize(): Int {
        return size
    }

    companion object {

    }
}
