/*
 * Animates a rectangle the same way PointAnimator animates a point, using four AnimatedFloat
 * instances for x, y, width and height. Each starts from its holder's current value, and setTarget
 * and setValue set all four at once. Every progress change goes to all four, so position and size
 * arrive together.
 */
package interpolation

import app.common.ValueHolder

class RectAnimator(xw: ValueHolder<Float>, yw: ValueHolder<Float>,
                   widthWrapper: ValueHolder<Float>, heightWrapper: ValueHolder<Float>): ProgressAnimator() {
    private val xAnimator: AnimatedFloat
    private val yAnimator: AnimatedFloat
    private val widthAnimator: AnimatedFloat
    private val heightAnimator: AnimatedFloat

    init {
        xAnimator = AnimatedFloat(xw)
        yAnimator = AnimatedFloat(yw)
        widthAnimator = AnimatedFloat(widthWrapper)
        heightAnimator = AnimatedFloat(heightWrapper)
    }

    /**
     * Example: a width going from 100 to 200 at progress 0.5 writes 150.
     */
    override fun onProgressChanged(progress: Float) {
        xAnimator.setProgress(progress)
        yAnimator.setProgress(progress)
        widthAnimator.setProgress(progress)
        heightAnimator.setProgress(progress)
    }

    fun setTarget(x: Float, y:Float, width: Float, height: Float) {
        xAnimator.setTarget(x)
        yAnimator.setTarget(y)
        widthAnimator.setTarget(width)
        heightAnimator.setTarget(height)
    }

    fun setValue(x: Float, y:Float, width: Float, height: Float) {
        xAnimator.setValue(x)
        yAnimator.setValue(y)
        widthAnimator.setValue(width)
        heightAnimator.setValue(height)
    }
}
