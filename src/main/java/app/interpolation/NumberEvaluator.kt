/*
 * Interpolates any two Numbers as Floats: 2 to 6 at fraction 0.25 gives 3.
 */
package app.interpolation

class NumberEvaluator : TypeEvaluator<Number> {
  override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Float {
    val startFloat = startValue.toFloat()
    return startFloat + fraction * (endValue.toFloat() - startFloat)
  }
}
