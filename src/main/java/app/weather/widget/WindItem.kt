/*
 * Fills a WindView with speed, gust range, unit, direction text and a rotating arrow from the
 * inspector's current weather. update picks one of four states. Missing data hides all text. Calm
 * shows only the Calm label. Variable direction puts speed and unit in the unit text with no
 * arrow. A fixed direction shows everything. Colors are reapplied after every update and on
 * refresh.
 */
package app.weather.widget

import app.common.App
import app.diagnostics.CrashReporter
import app.locale.localize
import rs.lib.mp.pixi.DisplayObject
import units.UnitSettings
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.PI
import kotlin.math.abs

class WindItem : BaseWeatherItem() {

    private val windView by lazy { WindView(inspector) }

    override val container: DisplayObject
        get() = windView


    override fun onAttach() {}

    override fun onDetach() {}

    /**
     * The arrow stays white and takes only the inspector alpha, while the three texts also take
     * the inspector color.
     */
    private fun applyColors() {
        val i = inspector.multColor
        val f = inspector.alpha
        windView.arrow.sprite.setColor(0xffffff)
        windView.arrow.sprite.alpha = f
        windView.speedText.setColor(i)
        windView.speedText.alpha = f
        windView.directionText.setColor(i)
        windView.directionText.alpha = f
        windView.unitText.setColor(i)
        windView.unitText.alpha = f
    }

    override fun update() {
        val weather = inspector.momentModel.weather
        val wind = weather.wind
        val windSpeed = wind.speed.value
        var isArrowVisible = false

        if (wind.error == null && weather.have) {
            windView.directionText.isVisible = true
            if (wind.speed.calm) {
                windView.speedText.isVisible = false
                windView.unitText.isVisible = false
                windView.directionText.setText(localize("Calm"))
            } else {
                var windSpeedText: String
                // A NaN speed leaves the text empty and posts a crash report to the thread
                // controller instead of recording it in place.
                if (!windSpeed.isNaN()) {
                    windSpeedText = UnitSettings.formatValue("wind_speed", abs(windSpeed), false)
                } else {
                    run {
                        windSpeedText = ""
                        App.threadController.post {
                            CrashReporter.setStringKey("wind", wind.toString())
                            CrashReporter.recordException(IllegalStateException("windSpeed is NaN"))
                        }
                    }
                }
                val gustsSpeed = wind.gustsSpeed.value
                // Gusts are appended only when they differ from the speed by more than 0.01 and
                // also format differently. With speed 5 and gusts 8 formatted as 5 and 8, the text
                // becomes 5-8. A NaN speed makes the difference NaN, so nothing is appended.
                if (!gustsSpeed.isNaN()) {
                    if (abs(abs(windSpeed) - abs(gustsSpeed)) > 0.01) {
                        val from = UnitSettings.formatValue("wind_speed", abs(gustsSpeed), false)
                        if (from != windSpeedText) {
                            windSpeedText += "-" + from
                        }
                    }
                }
                val unitSymbol = UnitSettings.getUnitSystem().getUnit("wind_speed")
                val direction = wind.direction
                // Variable direction has no angle, so the arrow stays hidden.
                if (direction.variable) {
                    windView.speedText.isVisible = false
                    windView.unitText.setText(windSpeedText + " " + UnitSettings.formatUnit(unitSymbol!!))
                    windView.unitText.isVisible = true
                    windView.directionText.setText(localize("Variable"))
                } else {
                    val value = direction.value
                    // Direction degrees become radians, e.g. 90 becomes about 1.571.
                    windView.arrow.rotation = (value * PI / 180).toFloat()
                    windView.unitText.setText(UnitSettings.formatUnit(unitSymbol!!))
                    windView.unitText.isVisible = true
                    windView.directionText.setText(WeatherUtil.formatWindDirection(value, true, false))
                    windView.speedText.setText(windSpeedText)
                    windView.speedText.isVisible = true
                    isArrowVisible = true
                }
            }
        } else {
            windView.speedText.isVisible = false
            windView.directionText.isVisible = false
            windView.unitText.isVisible = false
        }

        // Only the fixed-direction branch shows the arrow.
        windView.arrow.isVisible = isArrowVisible
        applyColors()
        windView.invalidate()
    }

    override fun refresh() {
        applyColors()
    }


}
