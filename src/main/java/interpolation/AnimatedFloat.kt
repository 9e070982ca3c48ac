/*
 * Eases one float property from a start value toward a target as progress goes from 0 to 1,
 * starting from the holder's value at construction. Example: start 2, target 6 and progress 0.25
 * write 2 + 4 × 0.25 = 3.
 */
package interpolation

import app.common.ValueHolder

class AnimatedFloat(private val property: ValueHolder<Float>): ProgressAnimator() {
    private var value = 0f
    private var target = 1f
    init {
        setValue(property.value)
    }

    override fun onProgressChanged(progress: Float) {
        val value = value + (target - value) * progress
        property.value = value
    }

    fun setTarget(newTarget: Float) {
        if (target == newTarget) return
        target = newTarget
    }

    fun setValue(newValue: Float) {
        if (value == newValue) return
        value = newValue
    }

}
