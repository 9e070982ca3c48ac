/*
 * Holds a landscape scale, default 1, and a pan offset; assign and the copy constructor copy the
 * pan coordinates into this object's own pan point rather than sharing the source's.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.pixi.PointF2

class LandscapeTransform {
    @JvmField
    var scale: Float = 1f

    var pan: PointF2 = PointF2(0f, 0f)


    constructor()


    constructor(source: LandscapeTransform) {
        this.assign(source)
    }


    fun assign(t: LandscapeTransform) {
        this.pan.x = t.pan.x
        this.pan.y = t.pan.y
        this.scale = t.scale
    }

    override fun toString(): String {
        return "scale=" + this.scale + ", pan=" + this.pan.x + ", " + this.pan.y
    }
}
