/*
 * Holds a two-component float vector in one array. Most arithmetic returns new vectors.
 * rotateInPlace, normalizeInPlace, clampLength, setLength, set and the x and y setters change this
 * one, while rotated copies first and then rotates the copy. Rotation angles are in degrees, and
 * transform reads a Mat4 as a column-major 2x2 matrix.
 */
package app.gl

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Vector2 {
    val values: FloatArray = FloatArray(2)

    constructor(f: Float) {
        values[0] = f
        values[1] = f
    }

    constructor(x: Float, y: Float) {
        values[0] = x
        values[1] = y
    }

    /**
     * Copies the components, so the new vector does not share vec's array.
     */
    constructor(vec: Vector2) {
        values[0] = vec.values[0]
        values[1] = vec.values[1]
    }

    constructor()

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

    operator fun times(v: Vector2): Vector2 {
        return Vector2(values[0] * v.values[0], values[1] * v.values[1])
    }

    operator fun times(f: Float): Vector2 = scale(f)

    operator fun div(f: Float): Vector2 {
        return Vector2(values[0] / f, values[1] / f)
    }

    fun dot(v: Vector2): Float {
        return x * v.x + y * v.y
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Vector2) {
            return false
        }
        if (abs(values[0] - other.values[0]) > 0.000001f) {
            return false
        }

        return !(abs(values[1] - other.values[1]) > 0.000001f)
    }

    /**
     * Entries 0 and 1 form the first column: Mat4(2, 0, 0, 3) turns (1, 1) into (2, 3).
     */
    fun transform(mat: Mat4): Vector2 {
        return Vector2(
            mat[0] * x + mat[2] * y,
            mat[1] * x + mat[3] * y
        )
    }

    fun normalize(): Vector2 {
        // A zero vector makes the reciprocal infinite and both components NaN.
        val v2f = 1.0f / sqrt(values[0] * values[0] + values[1] * values[1])

        return Vector2(values[0] * v2f, values[1] * v2f)
    }

    fun rotated(f: Float): Vector2 {
        val v = copy()
        v.rotateInPlace(f)

        return v
    }

    fun lerp(b: Vector2, f: Float): Vector2 {
        // Computes this + (b - this) * f: f = 0 gives this, and f = 1 gives b. With f = 0.5, (0,
        // 0) and (2, 4) give (1, 2).
        return plus(b.minus(this).scale(f))
    }

    fun clampLength(f: Float) {
        // Compares squared lengths, so no square root is taken unless the vector is too long. A
        // limit of 5 turns (6, 8), of length 10, into (3, 4).
        val len2 = lengthSquared()
        if (len2 > f * f) {
            val multiplier = f / sqrt(len2)
            values[0] *= multiplier
            values[1] *= multiplier
        }
    }

    fun subtractScalar(f: Float): Vector2 {
        return Vector2(values[0] - f, values[1] - f)
    }

    operator fun minus(v: Vector2): Vector2 {
        return Vector2(values[0] - v.values[0], values[1] - v.values[1])
    }

    fun normalizeInPlace() {
        val v2f = 1.0f / sqrt(values[0] * values[0] + values[1] * values[1])
        values[0] *= v2f
        values[1] *= v2f
    }

    fun addScalar(f: Float): Vector2 {
        return Vector2(values[0] + f, values[1] + f)
    }

    fun add(v: Vector2): Vector2 = plus(v)

    operator fun plus(v: Vector2): Vector2 {
        return Vector2(values[0] + v.values[0], values[1] + v.values[1])
    }

    // Rotates by an angle given in degrees.
    fun rotateInPlace(angle: Float) {
        // The old x and y are saved first because values[0] is overwritten before values[1] is
        // computed from the old x. Rotating (1, 0) by 90 gives about (0, 1).
        val rads = angle * 0.017453292f
        val sina = sin(rads)
        val cosa = cos(rads)
        val x2 = values[0]
        val y2 = values[1]
        values[0] = x2 * cosa - y2 * sina
        values[1] = x2 * sina + y2 * cosa
    }

    fun scale(f: Float): Vector2 {
        return Vector2(values[0] * f, values[1] * f)
    }

    fun set(v: Vector2) {
        values[0] = v.values[0]
        values[1] = v.values[1]
    }

    /** Scales this vector in place to the given length; a zero vector stays zero. */
    fun setLength(length: Float) {
        val len = length()
        // Returns early because scaling a zero vector would divide by zero.
        if (len == 0f) return
        values[0] *= length / len
        values[1] *= length / len
    }

    fun copy(): Vector2 {
        return Vector2(values[0], values[1])
    }

    operator fun get(i: Int): Float {
        return values[i]
    }

    fun angle(): Float {
        // For a unit vector this is the angle to the x axis in radians, folded into 0 to pi/2 by
        // the absolute value. (1, 0) and (-1, 0) both give 0, and (0, 1) gives pi/2. An x beyond 1
        // in magnitude gives NaN.
        return acos(abs(values[0]))
    }

    fun length(): Float {
        return sqrt(values[0] * values[0] + values[1] * values[1])
    }

    fun lengthSquared(): Float {
        return values[0] * values[0] + values[1] * values[1]
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    fun perpendicular(): Vector2 {
        // Turns the vector 90 degrees counterclockwise: (1, 0) becomes (0, 1).
        return Vector2(-values[1], values[0])
    }

    fun scaled(scale: Float): Vector2 {
        return Vector2(values[0] * scale, values[1] * scale)
    }

    override fun toString(): String {
        return "x:$x y:$y"
    }

    fun sub(v: Vector2): Vector2 = minus(v)

    fun mul(f: Float): Vector2 = scale(f)
}
