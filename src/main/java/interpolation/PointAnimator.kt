/*
 * Moves a point by passing each progress value to two AnimatedFloat instances, one per coordinate,
 * so x and y reach their targets together. Each coordinate starts from its holder's value at
 * construction.
 */
package interpolation

import app.common.ValueHolder

class PointAnimator(xw: ValueHolder<Float>, yw: ValueHolder<Float>): ProgressAnimator() {
    private val xAnimator: AnimatedFloat = AnimatedFloat(xw)
    private val yAnimator: AnimatedFloat = AnimatedFloat(yw)

    override fun onProgressChanged(progress: Float) {
        xAnimator.setProgress(progress)
        yAnimator.setProgress(progress)
    }

    fun setTarget(x: Float, y:Float) {
        xAnimator.setTarget(x)
        yAnimator.setTarget(y)
    }

    fun setValue(x: Float, y:Float) {
        xAnimator.setValue(x)
        yAnimator.setValue(y)
    }
}
