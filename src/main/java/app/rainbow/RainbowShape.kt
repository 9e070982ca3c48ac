/*
 * Holds an arc's radius, width and start and end angles for a textured renderable, and rebuilds
 * geometry through the subclass's updateGeometry whenever one of them actually changes.
 */
package app.rainbow

import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture

abstract class RainbowShape(protected val texture: MpTexture) : GlRenderable() {

    protected var startAngle: Float = -3.1415927f
        private set
    protected var endAngle: Float = 0f
        private set
    protected var angleSpread: Float = 0.17453294f
        private set

     var radius = 300f
        set(value) {
            if (field == value) return
            field = value
            redraw()
        }
     var width = 150f
        set(value) {
            if (field == value) return
            field = value
            redraw()
        }

    /**
     * Both angles are stored before one redraw, so geometry is never built from half-updated
     * angles.
     */
    fun setAngles(start: Float, end: Float) {
        if (startAngle == start && endAngle == end) return
        startAngle = start
        endAngle = end
        redraw()
    }

    abstract fun updateGeometry()

    protected fun redraw() {
        updateGeometry()
    }
}
