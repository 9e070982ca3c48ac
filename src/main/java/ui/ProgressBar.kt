package ui

import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorQuad

/**
 * A horizontal bar that fills from the left with value, between minValue and maxValue: the filled
 * part in the bar's color over a background quad in the background color.
 */
class ProgressBar : Box() {
    private val background = ColorQuad()

    private val bar = ColorQuad()

    private var minValue = 0f

    private var maxValue = 100f

    private var value = 0f

    init {
        addChild(background)
        addChild(bar)
    }

    override fun setColor(value: Int) {
        bar.setColor(value)
    }

    fun setBackgroundColor(color: Int) {
        background.setColor(color)
    }

    fun setMinValue(value: Float) {
        minValue = value
        invalidate()
    }

    fun setMaxValue(value: Float) {
        maxValue = value
        invalidate()
    }

    fun setValue(value: Float) {
        if (this.value == value) return
        this.value = value
        invalidate()
        apply()
    }

    override fun doLayout() {
        val range = maxValue - minValue
        val k = if (range <= 0f) 0f else ((value - minValue) / range).coerceIn(0f, 1f)
        background.setSize(getWidth(), getHeight())
        bar.setSize(getWidth() * k, getHeight())
    }
}
