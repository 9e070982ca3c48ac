package rs.lib.mp.pixi

/**
 * Mutable point so one instance can be reused through set and copyFrom.
 */
class PointF2 {
    var x = 0f
    var y = 0f

    constructor()
    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    /** A screen position given in whole pixels across (the renderer's width). */
    constructor(x: Int, y: Float) : this(x.toFloat(), y)

    fun set(x: Int, y: Float) = set(x.toFloat(), y)

    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun copyFrom(p: PointF2) {
        this.x = p.x
        this.y = p.y
    }

    override fun toString(): String {
        return "x=$x, y=$y"
    }
}
