/*
 * Mutable axis-aligned rectangle kept as a left/top corner plus width and height, with x and y as
 * aliases for left and top. Right and bottom are computed on each call rather than stored. Hit
 * tests treat the edges as inside, and isSameRect compares the bounds with a 0.001 tolerance.
 */
package rs.lib.mp.pixi

open class Rect2 {

    var left = 0f
    var top = 0f

    /** left and top under the names of a point. */
    var x: Float
        get() = left
        set(value) {
            left = value
        }

    var y: Float
        get() = top
        set(value) {
            top = value
        }
    open var width = 0f
    open var height = 0f
    var pivotX = 0f
    var pivotY = 0f

    constructor() {
        this.left = 0f
        this.top = 0f
        this.width = 0f
        this.height = 0f
    }

    constructor(left: Float, top: Float, width: Float, height: Float) {
        this.left = left
        this.top = top
        this.width = width
        this.height = height
    }

    fun contains(x: Float, y: Float): Boolean {
        // Edges count as inside: with left=0 and width=10, both x=0 and x=10 return true.
        return left <= x && top <= y && x <= left + width && y <= top + height
    }

    /**
     * Copies only left, top, width and height; pivotX and pivotY keep their current values.
     */
    fun copyFrom(rect: Rect2) {
        left = rect.left
        top = rect.top
        width = rect.width
        height = rect.height
    }

    /**
     * Bounds that differ by float rounding (under 0.001 each) count as the same rect; pivots are
     * not compared.
     */
    fun isSameRect(rect: Rect2): Boolean {
        if (Math.abs(left - rect.left) > 0.001) return false
        if (Math.abs(top - rect.top) > 0.001) return false
        if (Math.abs(width - rect.width) > 0.001) return false
        return Math.abs(height - rect.height) < 0.001
    }

    fun set(left: Float, top: Float, width: Float, height: Float) {
        this.left = left
        this.top = top
        this.width = width
        this.height = height
    }

    fun area(): Float = width * height

    override fun toString(): String {
        return "x=$left, y=$top, width=$width, height=$height"
    }

    fun getBottom(): Float = top + height

    fun getRight(): Float = left + width
}
