/*
 * Turns an animation fraction into a Long by interpolating between adjacent keyframes, on the same
 * path as the Float set. Two keyframes cache their endpoints and difference on the first call.
 * Otherwise fractions outside 0 to 1 extrapolate from the first or last pair, and inner fractions
 * scan for the first keyframe with a greater fraction. The evaluator, when set, replaces the
 * linear step. Each linear result is the previous value plus a Float product cast with toLong.
 */
package app.interpolation

class LongKeyframeSet(vararg keyframes: Keyframe.LongKeyframe?) : KeyframeSet(*keyframes) {
  private var startValue: Long = 0
  private var endValue: Long = 0
  private var delta: Long = 0
  /**
   * Cleared by the first two-keyframe call and never set again; later keyframe value changes do
   * not reach the cache.
   */
  private var needsSetup = true

  fun getLongValue(fraction: Float): Long {
    val eval = evaluator
    if (numKeyframes == 2) {
      // Endpoints are cached on first use
      if (needsSetup) {
        needsSetup = false
        startValue = (keyframes[0] as Keyframe.LongKeyframe).longValue
        endValue = (keyframes[1] as Keyframe.LongKeyframe).longValue
        delta = endValue - startValue
      }

      return if (eval == null) {
        // Float times Long yields a Float, so large differences lose precision, and toLong
        // truncates toward zero: start 0, end 10 and fraction 0.35 give 3.5, which becomes 3.
        startValue + (fraction * delta).toLong()
      } else {
        (eval.evaluate(fraction, startValue, endValue) as Number).toLong()
      }
    }
    if (fraction <= 0f) {
      val prevKeyframe = keyframes[0]
      val nextKeyframe = keyframes[1]
      val prevValue = (prevKeyframe as Keyframe.LongKeyframe).longValue
      val nextValue = (nextKeyframe as Keyframe.LongKeyframe).longValue
      // Local fraction of the first interval; below 0 it extrapolates downward, and the product is
      // truncated just as in the two-keyframe branch.
      val fraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
      return if (eval == null) {
        prevValue + (fraction * (nextValue - prevValue)).toLong()
      } else {
        (eval.evaluate(fraction, prevValue, nextValue) as Number).toLong()
      }
    } else if (fraction >= 1f) {
      val prevKeyframe = keyframes[numKeyframes - 2]
      val nextKeyframe = keyframes[numKeyframes - 1]
      val prevValue = (prevKeyframe as Keyframe.LongKeyframe).longValue
      val nextValue = (nextKeyframe as Keyframe.LongKeyframe).longValue
      val fraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
      return if (eval == null) {
        prevValue + (fraction * (nextValue - prevValue)).toLong()
      } else {
        (eval.evaluate(fraction, prevValue, nextValue) as Number).toLong()
      }
    }
    var prevKeyframe = keyframes[0] as Keyframe.LongKeyframe
    for (i in 1 until numKeyframes) {
      val nextKeyframe = keyframes[i] as Keyframe.LongKeyframe
      // An exact match with a keyframe's fraction falls into the next interval at local fraction
      // 0, giving that keyframe's value.
      if (fraction < nextKeyframe.fraction) {
        val intervalFraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
        val prevValue = prevKeyframe.longValue
        val nextValue = nextKeyframe.longValue
        return if (eval == null) {
          prevValue + (intervalFraction * (nextValue - prevValue)).toLong()
        } else {
          (eval.evaluate(intervalFraction, prevValue, nextValue) as Number).toLong()
        }
      }
      prevKeyframe = nextKeyframe
    }

    // shouldn't get here
    return checkNotNull(keyframes[numKeyframes - 1].getValue() as Number?).toLong()
  }

  override fun getValue(fraction: Float): Any {
    return getLongValue(fraction)
  }
}
