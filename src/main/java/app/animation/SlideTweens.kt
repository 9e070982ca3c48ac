/*
 * Each factory wraps one float property of a display object in a ValueHolder whose read and write
 * go straight to the object. The returned Tween therefore reads the current value live and writes
 * each step back. Each call makes a new, independent tween.
 */
package app.animation

import app.common.ValueHolder
import app.interpolation.Tween
import rs.lib.mp.pixi.DisplayObject

/**
 * Tweens of a display object's alpha and position.
 */
object SlideTweens {
    fun createAlphaTween(dob: DisplayObject): Tween {
        return Tween(object : ValueHolder<Float>() {
            override fun read(): Float = dob.alpha

            override fun write(value: Float) {
                dob.alpha = value
            }
        })
    }

    fun slideHorizontal(dob: DisplayObject): Tween {
        return Tween(object : ValueHolder<Float>() {
            override fun read(): Float = dob.x

            override fun write(value: Float) {
                dob.x = value
            }
        })
    }

    fun slideVertical(dob: DisplayObject): Tween {
        return Tween(object : ValueHolder<Float>() {
            override fun read(): Float = dob.y

            override fun write(value: Float) {
                dob.y = value
            }
        })
    }
}
