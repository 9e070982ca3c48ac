/*
 * Holds four floats in one array, read as x, y, z, w components or, by Vector2.transform, as a 2x2
 * matrix stored column by column. The companion builds rotation matrices in that layout.
 * Arithmetic returns new instances, while the setters and index operator change the array in
 * place. Equality compares each entry within 0.000001.
 */
package app.gl

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class Mat4 {
    /**
     * Always four entries; the named properties, the setters and the index operator all read and
     * write this same array.
     */
    val values: FloatArray

    companion object {
        // Rotation matrix for an angle given in degrees.
        fun rotation(f: Float): Mat4 {
            // Converts degrees to radians. The (cos, sin, -sin, cos) layout turns vectors
            // counterclockwise under Vector2.transform: rotation(90f) is about (0, 1, -1, 0),
            // which maps (1, 0) to about (0, 1).
            val rads = f * 0.017453292f
            val sa = sin(rads)
            val ca = cos(rads)

            return Mat4(ca, sa, -sa, ca)
        }
    }

    constructor() {
        values = FloatArray(4)
    }

    constructor(f: Float) {
        values = FloatArray(4)
        values[0] = f
        values[1] = f
        values[2] = f
        values[3] = f
    }

    constructor(f: Float, f2: Float, f3: Float, f4: Float) {
        values = FloatArray(4)
        values[0] = f
        values[1] = f2
        values[2] = f3
        values[3] = f4
    }

    /**
     * Each vector becomes one column: x fills entries 0 and 1, and y fills entries 2 and 3.
     */
    constructor(x: Vector2, y: Vector2) {
        values = FloatArray(4)
        values[0] = x[0]
        values[1] = x[1]
        values[2] = y[0]
        values[3] = y[1]
    }

    constructor(x: Vec3, f3: Float) {
        values = FloatArray(4)
        values[0] = x.component(0)
        values[1] = x.component(1)
        values[2] = x.component(2)
        values[3] = f3
    }

    inline var x: Float
        get() = values[0]
        set(value) {
            values[0] = value
        }

    inline var y: Float
        get() = values[1]
        set(value) {
            values[1] = value
        }

    inline var z: Float
        get() = values[2]
        set(value) {
            values[2] = value
        }

    inline var w: Float
        get() = values[3]
        set(value) {
            values[3] = value
        }

    operator fun get(i: Int): Float {
        return values[i]
    }

    inline fun minusScalar(f: Float): Mat4 {
        return Mat4(values[0] - f, values[1] - f, values[2] - f, values[3] - f)
    }

    operator fun plus(v: Mat4): Mat4 {
        return Mat4(
            values[0] + v.values[0],
            values[1] + v.values[1],
            values[2] + v.values[2],
            values[3] + v.values[3]
        )
    }

    fun setXY(value: Vector2) {
        x = value.x
        y = value.y
    }

    fun setXYZ(value: Vec3) {
        x = value.x
        y = value.y
        z = value.z
    }

    /**
     * Puts the vector's y into z, leaving y and w unchanged.
     */
    fun setXZ(value: Vector2) {
        x = value.x
        z = value.y
    }

    fun setZW(value: Vector2) {
        z = value.x
        w = value.y
    }

    fun scale(f: Float): Mat4 {
        return Mat4(values[0] * f, values[1] * f, values[2] * f, values[3] * f)
    }

    /**
     * Multiplies entry by entry, not as a 2x2 matrix product: (1, 2, 3, 4) times (2, 2, 2, 2)
     * gives (2, 4, 6, 8).
     */
    operator fun times(v: Mat4): Mat4 {
        return Mat4(
            values[0] * v.values[0],
            values[1] * v.values[1],
            values[2] * v.values[2],
            values[3] * v.values[3])
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Mat4) {
            return false
        }
        if (abs(values[0] - other.values[0]) > 0.000001f) {
            return false
        }
        if (abs(values[1] - other.values[1]) > 0.000001f) {
            return false
        }
        if (abs(values[2] - other.values[2]) > 0.000001f) {
            return false
        }
        return !(abs(values[3] - other.values[3]) > 0.000001f)
    }

    /**
     * New instance with its own array, so later writes to either one do not reach the other.
     */
    fun copy(): Mat4 {
        return Mat4(values[0], values[1], values[2], values[3])
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    fun xy(): Vector2 {
        return Vector2(x, y)
    }

    fun xyz(): Vec3 {
        return Vec3(x, y, z)
    }

    fun xz(): Vector2 {
        return Vector2(x, z)
    }

    fun swapXY(): Mat4 {
        return Mat4(y, x, z, w)
    }

    fun zw(): Vector2 {
        return Vector2(z, w)
    }

    operator fun set(i: Int, f: Float) {
        values[i] = f
    }

    override fun toString(): String {
        return "x:$x y:$y z:$z w:$w"
    }

    fun setXy(value: Vector2) = setXY(value)

    fun setZw(value: Vector2) = setZW(value)

    /**
     * Returns a copy, so writes to the returned array do not change this instance.
     */
    fun toFloatArray(): FloatArray = values.copyOf()
}
