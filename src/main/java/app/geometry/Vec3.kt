/*
 * Mutable 3D float vector. add, scale and normalize change it in place, while subtract and copy
 * return new instances.
 */
package app.geometry

import kotlin.math.sqrt

/**
 * 3D vector class
 */
class Vec3(
    var x: Float = 0f,
    var y: Float = 0f,
    var z: Float = 0f
) {

    fun add(vec: Vec3) {
        x += vec.x
        y += vec.y
        z += vec.z
    }


    fun dot(vec: Vec3): Float {
        return x * vec.x + y * vec.y + z * vec.z
    }

    /**
     * A zero vector has zero length, so dividing by it leaves NaN components.
     */
    fun normalize() {
        val norm = length()
        x /= norm
        y /= norm
        z /= norm
    }

    fun scale(scale: Float) {
        x *= scale
        y *= scale
        z *= scale
    }


    fun subtract(vec: Vec3): Vec3 {
        return Vec3(x - vec.x, y - vec.y, z - vec.z)
    }


    fun copy(): Vec3 {
        return Vec3(x, y, z)
    }

    fun length(): Float {
        return sqrt(x * x + y * y + z * z)
    }

    fun lengthSquared(): Float {
        return x * x + y * y + z * z
    }

    override fun toString(): String {
        return "x=$x, y=$y, z=$z"
    }

}
