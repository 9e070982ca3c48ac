/*
 * Holds keyframes in order with an optional evaluator, and builds typed sets from raw values. The
 * factories spread N values evenly over fractions 0 to 1. A single value is padded with a start
 * keyframe at fraction 0 that has no value. The array then goes to FloatKeyframeSet or
 * LongKeyframeSet, whose getValue override does the interpolation; the base getValue only throws.
 */
package app.interpolation

import math.MathUtils

open class KeyframeSet(vararg keyframes: Keyframe?) {
  private var firstKeyframe: Keyframe
  private var lastKeyframe: Keyframe
  // Counts every passed slot, null entries included
  var numKeyframes: Int = keyframes.size
  var evaluator: TypeEvaluator<Any>? = null
  var keyframes: ArrayList<Keyframe>
  override fun toString(): String {
    var result: String? = " "
    for (i: Int in 0 until numKeyframes) {
      result += keyframes[i].getValue().toString() + "  "
    }
    return result.toString()
  }

  init {
    this.keyframes = ArrayList()
    for (keyframe: Keyframe? in keyframes) {
      if (keyframe != null) {
        this.keyframes.add(keyframe)
      }
    }
    // Needs at least one non-null keyframe; with none, this index throws.
    firstKeyframe = this.keyframes[0]
    // The index comes from the slot count, so it hits the list's last entry only when no slot was
    // null.
    lastKeyframe = this.keyframes[numKeyframes - 1]
  }

  // Implemented by the typed keyframe sets
  open fun getValue(fraction: Float): Any? {
    throw NullPointerException()
  }

  companion object KeyframeSetFactory {
    fun ofFloat(vararg values: Float): KeyframeSet {
      val numKeyframes = values.size
      // At least two slots, so a single value still yields a start keyframe and an end keyframe.
      val nonNullKeyframes = MathUtils.maxInt(numKeyframes, 2)
      val keyframes = arrayOfNulls<Keyframe.FloatKeyframe>(nonNullKeyframes)

      if (numKeyframes == 1) {
        // The start keyframe has no value, so it reads as 0f and valid stays false.
        keyframes[0] = Keyframe.ofFloat(0f) as Keyframe.FloatKeyframe
        keyframes[1] = Keyframe.ofFloat(1f, values[0]) as Keyframe.FloatKeyframe
      } else {
        // With an empty vararg, values[0] throws here.
        keyframes[0] = Keyframe.ofFloat(0f, values[0]) as Keyframe.FloatKeyframe
        var i: Int = 1
        while (i < numKeyframes) {
          // Example: three values get fractions 1/2 and 2/2 for i = 1 and 2, after 0 for the
          // first.
          keyframes[i] = Keyframe.ofFloat(i.toFloat() / (numKeyframes - 1), values[i]) as Keyframe.FloatKeyframe
          ++i
        }
      }
      return FloatKeyframeSet(*keyframes)
    }

    fun ofLong(vararg values: Long): KeyframeSet {
      val numKeyframes = values.size
      val nonNullKeyframes = maxOf(numKeyframes, 2)
      val keyframes = arrayOfNulls<Keyframe.LongKeyframe>(nonNullKeyframes)

      if (numKeyframes == 1) {
        keyframes[0] = Keyframe.ofLong(0f) as Keyframe.LongKeyframe
        keyframes[1] = Keyframe.ofLong(1f, values[0]) as Keyframe.LongKeyframe
      } else {
        keyframes[0] = Keyframe.ofLong(0f, values[0]) as Keyframe.LongKeyframe
        var i: Int = 1
        while (i < numKeyframes) {
          keyframes[i] = Keyframe.ofLong(i.toFloat() / (numKeyframes - 1), values[i]) as Keyframe.LongKeyframe
          ++i
        }
      }
      return LongKeyframeSet(*keyframes)
    }
  }
}
