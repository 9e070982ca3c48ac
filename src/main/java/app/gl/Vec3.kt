/*
 * Holds three floats in one array, read as x, y, z or built from a packed color whose red, green
 * and blue channels become values from 0 to 1. Arithmetic methods return new vectors. set, setXZ,
 * setYZ and normalizeInPlace change this vector's own array. Equality allows a difference of at
 * most 0.000001 per component.
 */
package app.gl

import color.ColorPicker
import kotlin.math.abs
import kotlin.math.sqrt

class Vec3 {
    /**
     * Always three entries; every constructor and setter writes into this one array.
     */
    val values: FloatArray = FloatArray(3)

    constructor()

    constructor(f: Float) {
        values[0] = f
        values[1] = f
        values[2] = f
    }

    constructor(f: Float, f2: Float, f3: Float) {
        values[0] = f
        values[1] = f2
        values[2] = f3
    }

    /**
     * Reads only the first three entries of arr; a shorter array throws.
     */
    constructor(arr: FloatArray) {
        values[0] = arr[0]
        values[1] = arr[1]
        values[2] = arr[2]
    }

    // Components taken from the red, green and blue channels of a color.
    constructor(i: Int) {
        // Each channel is divided by 255, so 255 maps to 1.0, 0 to 0.0, and 128 to about 0.502.
        values[0] = ColorPicker.red(i) / 255.0f
        values[1] = ColorPicker.green(i) / 255.0f
        values[2] = ColorPicker.blue(i) / 255.0f
    }

    var x: Float
        get() = values[0]
        set(value) {
            values[0] = value
        }

    var y: Float
        get() = values[1]
        set(value) {
            values[1] = value
        }

    var z: Float
        get() = values[2]
        set(value) {
            values[2] = value
        }

    fun component(i: Int): Float {
        return values[i]
    }

    fun length(): Float {
        return sqrt(
            values[0] * values[0] + values[1] * values[1] +
            values[2] * values[2])
    }

    fun xz(): Vector2 {
        return Vector2(x, z)
    }

    fun yz(): Vector2 {
        return Vector2(y, z)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Vec3) {
            return false
        }
        if (abs(values[0] - other.values[0]) > 0.000001f) {
            return false
        }
        if (abs(values[1] - other.values[1]) > 0.000001f) {
            return false
        }
        return !(abs(values[2] - other.values[2]) > 0.000001f)
    }

    fun normalizeInPlace() {
        // Multiplies by the reciprocal of the length: (3, 0, 4) has length 5, so each component is
        // scaled by 0.2, giving (0.6, 0, 0.8). A zero vector makes the reciprocal infinite and
        // every component NaN.
        val v3f = 1.0f /
                sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])
        values[0] *= v3f
        values[1] *= v3f
        values[2] *= v3f
    }

    fun add(v: Vec3): Vec3 = plus(v)

    operator fun plus(v: Vec3): Vec3 {
        return Vec3(
            values[0] + v.values[0],
            values[1] + v.values[1],
            values[2] + v.values[2])
    }

    fun setXZ(value: Vector2) {
        x = value.x
        z = value.y
    }

    fun setYZ(value: Vector2) {
        y = value.x
        z = value.y
    }

    /**
     * Copies the components into this vector's own array rather than sharing v's array.
     */
    fun set(v: Vec3) {
        values[0] = v.values[0]
        values[1] = v.values[1]
        values[2] = v.values[2]
    }

    fun copy(): Vec3 {
        return Vec3(values[0], values[1], values[2])
    }

    fun scale(f: Float): Vec3 {
        return Vec3(values[0] * f, values[1] * f, values[2] * f)
    }

    /**
     * Multiplies component by component; it is neither a dot product nor a cross product.
     */
    operator fun times(v: Vec3): Vec3 {
        return Vec3(values[0] * v.values[0], values[1] * v.values[1], values[2] * v.values[2])
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    override fun toString(): String {
        return "x:$x y:$y z:$z"
    }

    /**
     * Turns the vector by a 3x3 column-major matrix [m] and returns the result.
     */
    fun transform(m: FloatArray): Vec3 {
        // Each result component is one row of m times (x, y, z), and m[0], m[3], m[6] form the
        // first row. With the identity matrix, the vector comes back unchanged.
        return Vec3(
            m[0] * x + m[3] * y + m[6] * z,
            m[1] * x + m[4] * y + m[7] * z,
            m[2] * x + m[5] * y + m[8] * z)
    }

    /**
     * Normalizes in place and returns this vector.
     */
    fun normalize(): Vec3 {
        // Returns this same instance, not a copy, so anyone holding it sees the change.
        normalizeInPlace()
        return this
    }
}
