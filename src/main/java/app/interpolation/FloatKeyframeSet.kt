/*
 * Turns an animation fraction into a Float by interpolating between adjacent keyframes. With
 * exactly two keyframes, the first call caches both endpoint values and their difference, and
 * later calls reuse them. Otherwise a fraction at or below 0 extrapolates from the first pair and
 * one at or above 1 from the last pair. Anything in between is found by scanning for the first
 * keyframe whose fraction is greater. If the inherited evaluator is set, it gets the local
 * fraction and the two values in place of the linear formula.
 */
package app.interpolation

class FloatKeyframeSet (vararg keyframes: Keyframe.FloatKeyframe?) : KeyframeSet(*keyframes) {
  private var startValue = 0f
  private var endValue = 0f
  private var delta = 0f
  /**
   * Cleared by the first two-keyframe call and never set again, so later setValue calls on those
   * two keyframes are not seen here.
   */
  private var needsSetup = true

  fun getFloatValue(fraction: Float): Float {
    val eval = evaluator
    if (numKeyframes == 2) {
      // Endpoints are cached on first use
      if (needsSetup) {
        needsSetup = false
        startValue = (keyframes[0] as Keyframe.FloatKeyframe).floatValue
        endValue = (keyframes[1] as Keyframe.FloatKeyframe).floatValue
        delta = endValue - startValue
      }

      return if (eval == null) {
        startValue + fraction * delta
      } else {
        (eval.evaluate(fraction, startValue, endValue) as Number).toFloat()
      }
    }
    if (fraction <= 0f) {
      val prevKeyframe = keyframes[0]
      val nextKeyframe = keyframes[1]
      val prevValue = (prevKeyframe as Keyframe.FloatKeyframe).floatValue
      val nextValue = (nextKeyframe as Keyframe.FloatKeyframe).floatValue
      // Rescales into the first interval, which can go negative: with keyframes at 0 and 0.5, a
      // fraction of -0.25 gives (-0.25 - 0) / 0.5 = -0.5, which extrapolates below the first
      // value.
      val fraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
      return if (eval == null) {
        prevValue + fraction * (nextValue - prevValue)
      } else {
        (eval.evaluate(fraction, prevValue, nextValue) as Number).toFloat()
      }
    } else if (fraction >= 1f) {
      val prevKeyframe = keyframes[numKeyframes - 2]
      val nextKeyframe = keyframes[numKeyframes - 1]
      val prevValue = (prevKeyframe as Keyframe.FloatKeyframe).floatValue
      val nextValue = (nextKeyframe as Keyframe.FloatKeyframe).floatValue
      val fraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
      return if (eval == null) {
        prevValue + fraction * (nextValue - prevValue)
      } else {
        (eval.evaluate(fraction, prevValue, nextValue) as Number).toFloat()
      }
    }
    var prevKeyframe = keyframes[0] as Keyframe.FloatKeyframe
    for (i: Int in 1 until numKeyframes) {
      val nextKeyframe = keyframes[i] as Keyframe.FloatKeyframe
      // The strict less-than sends a fraction equal to a keyframe's own fraction into the next
      // interval, where its local fraction is 0 and its value is that keyframe's value.
      if (fraction < nextKeyframe.fraction) {
        val intervalFraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
        val prevValue = prevKeyframe.floatValue
        val nextValue = nextKeyframe.floatValue
        return if (eval == null) {
          prevValue + intervalFraction * (nextValue - prevValue)
        } else {
          (eval.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
        }
      }
      prevKeyframe = nextKeyframe
    }

    // shouldn't get here
    return (keyframes[numKeyframes - 1].getValue() as Number).toFloat()
  }

  override fun getValue(fraction: Float): Any {
    return getFloatValue(fraction)
  }
}
