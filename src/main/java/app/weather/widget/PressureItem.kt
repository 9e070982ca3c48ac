/*
 * Shows localized pressure text next to a trend arrow. update reads the inspector's weather,
 * formats the value and turns the trend into an arrow angle. It also stores the arrow's color and
 * alpha factor in fields. refresh and applyColors reuse those fields, so refresh reflects whatever
 * the last update chose.
 */
package app.weather.widget

import app.common.Log2
import app.locale.localize
import app.indicator.ArrowIndicator
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import ui.scroll.DebugContainer
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.PI
import kotlin.math.abs

class PressureItem : BaseWeatherItem() {

    /**
     * Building the group also builds the text field and arrow, which read the inspector, so it
     * must not be touched before attach sets it.
     */
    private val group by lazy {
        DebugContainer(HorizontalLayout().apply {
            direction = HorizontalLayout.RIGHT_TO_LEFT
        }).apply {
            name = "pressure"
            addChild(valueText)
            addChild(arrow)
        }
    }

    private val valueText by lazy { inspector.findTextField("[pressure]") }

    private val arrow by lazy {
        val stage = inspector.requireStage()
        val f = stage.uiManager.dpiScale
        ArrowIndicator(stage.getAtlas().getSprite("arrow1").apply { setSizeMode(2) }).apply {
            pivotX = -2.5f * f
            pivotY = -2.5f * f
        }
    }

    /**
     * Arrow color and alpha factor chosen by update; applyColors multiplies the factor by the
     * inspector alpha.
     */
    private var color = 0xffffff
    private var alpha = 1f

    override val container: DisplayObject
        get() = group

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    override fun update() {
        val weather = inspector.momentModel.weather
        val pressure = weather.pressure
        var text = localize("Pressure") + " "

        color = inspector.multColor
        alpha = inspector.alpha

        var isArrowVisible = false

        if (pressure.error == null && weather.have) {
            text += WeatherUtil.formatPressureValue(weather)
            alpha = 1f
            val trend = WeatherUtil.selectTrend(weather)
            if (!trend.isNaN()) {
                // Steep trends, above 2/3 in magnitude, tint the arrow 0xFC5052 at 0.7 alpha;
                // other trends keep the inspector color at full factor.
                if (abs(trend) > 2f / 3f) {
                    color = 0xFC5052
                    alpha = 0.7f
                }
                // trendToAngle returns degrees but rotation takes radians, so -115 degrees becomes
                // about -2.007.
                val angle = (trendToAngle(trend) * PI / 180).toFloat()
                arrow.rotation = angle
                isArrowVisible = true
            }
        } else {
            text += "?"
        }
        valueText.setText(text)
        arrow.isVisible = isArrowVisible

        applyColors()
        group.invalidate()
    }

    override fun refresh() {
        applyColors()
    }

    private fun applyColors() {
        valueText.setColor(inspector.multColor)
        valueText.alpha = inspector.alpha
        arrow.sprite.setColor(color)
        arrow.sprite.alpha = alpha * inspector.alpha
    }

    companion object {
        /**
         * Magnitude above 2/3 tilts 70 degrees, above 7/30 tilts 25, otherwise 0; rising trends
         * negate the tilt, then -90 is added. So 0.5 gives -115, -1 gives -20 and 0 gives -90,
         * while NaN is logged and returned unchanged.
         */
        fun trendToAngle(trend: Float): Float {
            if (trend.isNaN()) {
                Log2.warning("PressureArrow, trend is Float.NaN, trend=${trend}")
                return Float.NaN
            }
            val tilt: Float
            val t = abs(trend)
            if (t > 2f / 3f) {
                tilt = 70f
            } else if (t > 7f / 30f) {
                tilt = 25f
            } else {
                tilt = 0f
            }
            val signedAngle = if (trend > 0) -tilt else tilt
            return signedAngle - 90
        }

    }
}
