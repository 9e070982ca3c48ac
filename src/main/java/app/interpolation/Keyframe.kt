/*
 * Each keyframe pairs a fraction of the animation with a value, in Float and Long variants built
 * through the companion factory. The one-argument constructors leave the value at zero and valid
 * false until setValue gets the matching type. The two-argument constructors set the value and
 * valid together. property records the Kotlin class each variant assigns itself.
 */
package app.interpolation

import kotlin.reflect.KClass

abstract class Keyframe {
  var fraction = Float.NaN
  abstract fun getValue() : Any?
  abstract fun setValue(newValue: Any?)
  var valid = false
  var property: KClass<*>? = null

  class FloatKeyframe internal constructor(fraction: Float): Keyframe() {
    private var value = 0f

    init {
      this.fraction = fraction
      property = Float::class
    }

    internal constructor(fraction: Float, value: Float) : this(fraction) {
      this.value = value
      valid = true
    }

    val floatValue: Float
      get() = value

    override fun getValue(): Any {
      return value
    }

    override fun setValue(newValue: Any?) {
      // Any other type, including null or an Int given to a Float keyframe, is ignored and leaves
      // both value and valid unchanged.
      if (newValue is Float) {
        value = newValue.toFloat()
        valid = true
      }
    }
  }

  class LongKeyframe internal constructor(fraction: Float) : Keyframe() {
    private var value: Long = 0

    init {
      this.fraction = fraction
      // The Long variant tags itself with Int::class, not Long::class.
      property = Int::class
    }

    internal constructor(fraction: Float, value: Long) : this(fraction) {
      this.value = value
      valid = true
    }

    val longValue: Long
      get() = value

    override fun getValue(): Any {
      return value
    }

    override fun setValue(newValue: Any?) {
      if (newValue is Long) {
        value = newValue.toLong()
        valid = true
      }
    }
  }

  companion object KeyframeFactory {
    fun ofFloat(fraction: Float): Keyframe {
      return FloatKeyframe(fraction)
    }

    fun ofLong(fraction: Float): Keyframe {
      return LongKeyframe(fraction)
    }

    fun ofFloat(fraction: Float, value: Float): Keyframe {
      return FloatKeyframe(fraction, value)
    }

    fun ofLong(fraction: Float, value: Long): Keyframe {
      return LongKeyframe(fraction, value)
    }
  }
}
