/*
 * Mutable 2D float point whose public x and y fields can be copied from another point.
 */
package rs.lib.mp.pixi

class Point2 {
    @JvmField
    var x = 0f
    @JvmField
    var y = 0f

    constructor()

    fun copyFrom(ob: Point2) {
        x = ob.x
        y = ob.y
    }

    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
    }
}
