/*
 * Shows a pressure reading with a trend arrow, or an error text from the stage's secondary model
 * when the pressure carries an error. update decides visibility, text, arrow angle, and a color
 * and alpha for the arrow. applyColors then gives the text the host colors and the arrow the
 * computed values. build must run once first, because the fields it sets are lateinit.
 */
package app.weather.panels

import app.common.Log2
import app.indicator.ArrowIndicator
import app.landscape.stage.LandscapeStage
import font.TextField
import font.FontStyleFactory
import ui.scroll.DebugContainer
import app.locale.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import layout.HorizontalLayout
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.abs

class PressurePanel : WeatherPanelBase() {


    override fun build() {
        if (started) return
        started = true
        val iconScale = Stage.getInstance().uiManager.dpiScale
        val layout = HorizontalLayout()
        // The gap and text width scale with DPI, so a scale of 2 gives a gap of 15 and a text
        // width of 400.
        layout.setGap(7.5f * iconScale)
        container = DebugContainer(layout)
        txt = FontStyleFactory.create(getHost().getFontStyle())
        txt.alignment = 0
        txt.setWidth(200f * iconScale)
        container.addChild(txt)
        val arrowSprite = Stage.getInstance().getAtlas().getSprite("arrow1").apply {
            setSizeMode(2)
        }
        arrow = ArrowIndicator(arrowSprite)
        // Starts the arrow at pi/6; update replaces this angle whenever a trend is available.
        arrow.setAngle(Math.PI.toFloat() / 6f)
        container.addChild(arrow)
    }

    override fun update() {
        val stage = LandscapeStage.stage
        val model = stage.secondaryModel
        val weather = getHost().momentModel.weather
        val pressure = weather.pressure
        val title = Localizer.localize("Pressure")
        var isVisible = weather.have
        // Both values restart from host defaults on each update, so a tint from an earlier strong
        // trend does not carry over.
        textColor = getHost().getTextColor()
        arrowAlpha = getHost().getTextAlpha()
        var isArrowVisible = false
        var valueText = ""
        // Errors are checked only when weather is present. An error the model reports as missing
        // and not ready hides the panel. Any other error shows the model's formatted name and
        // leaves the arrow hidden.
        val error = if (isVisible) pressure.error else null
        if (error != null) {
            if (model.isMissingAndNotReady(error.errorId ?: "")) {
                isVisible = false
            } else {
                valueText = model.formatName(title, error.errorId ?: "")
            }
        }
        container.setVisible(isVisible)
        if (!isVisible) return
        if (error == null) {
            valueText = "$title ${WeatherUtil.formatPressureValue(weather)}"
            arrowAlpha = 1f
            val trend = WeatherUtil.selectTrend(weather)
            // A NaN trend leaves the arrow hidden. For a trend of -0.8, the magnitude exceeds
            // 0.6666667, so the arrow gets the fixed color, alpha 0.7 and an angle of 70 - 90 =
            // -20.
            if (trend.isNaN().not()) {
                val color = colorForTrend(trend)
                if (color != -1) {
                    textColor = color
                    arrowAlpha = 0.7f
                }
                arrow.setAngle(angleForTrend(trend))
                isArrowVisible = true
            }
        }
        txt.setText(valueText)
        container.invalidate()
        arrow.setVisible(isArrowVisible)
        applyColors()
    }

    /**
     * Returns -1, meaning no color, unless the trend magnitude is above 0.6666667.
     */
    private fun colorForTrend(trend: Float): Int {
        if (abs(trend) > 0.6666667f) {
            return 0xFC5052
        }
        return -1
    }

    private fun applyColors() {
        txt.setColor(getHost().getTextColor())
        txt.setAlpha(getHost().getTextAlpha())
        // textColor tints only the arrow; the text always takes the host color. The arrow alpha is
        // scaled by the host alpha, so 0.7 * 0.8 gives 0.56.
        arrow.sprite.setColor(textColor)
        arrow.sprite.setAlpha(arrowAlpha * getHost().getTextAlpha())
    }

    override fun dispose() {
    }

    override fun getView(): DisplayObject {
        return container
    }

    override fun refresh() {
        applyColors()
    }

    private lateinit var txt: TextField
    private lateinit var arrow: ArrowIndicator
    private lateinit var container: DebugContainer
    private var started = false
    private var textColor = 0xFFFFFF
    private var arrowAlpha: Float = 1f

    companion object {
        /**
         * Maps the trend magnitude to one of three steps, 0, 25 or 70, negates it for a rising
         * trend, then shifts it by -90. A trend of 0.5 gives -25 - 90 = -115, and 0.1 gives -90. A
         * NaN trend is logged and returned as NaN.
         */
        fun angleForTrend(trend: Float): Float {
            if (trend.isNaN()) {
                Log2.error("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            val absTrend = abs(trend)
            var angle =
                if (absTrend > 0.6666667f) 70f else (if (absTrend > 0.23333333f) 25f else 0f)
            angle = if (trend > 0) -angle else angle
            angle = (angle - 90f)
            return angle
        }
    }
}
