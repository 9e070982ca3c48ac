/*
 * Shows the moment weather's air temperature in a single text field made from the host's
 * temperature style. The field is hidden while the weather has no value. update sets the text and
 * colours, while refresh reapplies only the colours.
 */
package app.weather.panels

import font.TextField
import font.FontStyleFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The air temperature, in the panel's temperature style.
 */
class TemperaturePanel : WeatherPanelBase() {
    /**
     * Made on first use because getHost throws until the host is set, which happens after
     * construction.
     */
    private val textHolder = lazy {
        FontStyleFactory.create(getHost().temperatureStyle).apply {
            alignment = 0
        }
    }

    override fun build() {
    }

    private fun applyColors() {
        text.setColor(getHost().getTextColor())
        text.setAlpha(getHost().getTextAlpha())
    }

    override fun update() {
        val weather = getHost().momentModel.weather
        val isVisible = weather.have
        text.setVisible(isVisible)
        if (isVisible) {
            text.setText(WeatherUtil.formatTemperature(weather, true, false))
        }
        // Colours are applied even while hidden, so the field is already coloured when it shows
        // again.
        applyColors()
    }

    override fun getView(): DisplayObject {
        return text
    }

    override fun refresh() {
        applyColors()
    }

    override fun dispose() {
    }

    private val text: TextField by textHolder
}
