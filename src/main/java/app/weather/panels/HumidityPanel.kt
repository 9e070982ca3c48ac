/*
 * Displays the current weather's humidity in one text field, shown only while the host has
 * weather; its colors follow the host on both update and refresh.
 */
package app.weather.panels

import font.TextField
import font.FontStyleFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class HumidityPanel : WeatherPanelBase() {
    /**
     * The field is lazy, so it is built from the host font style when first read rather than at
     * construction.
     */
    private val textHolder = lazy {
        FontStyleFactory.create(getHost().getFontStyle()).apply {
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
        // The text is replaced only while weather is present; otherwise the old value remains but
        // is hidden.
        if (isVisible) {
            val text = WeatherUtil.formatHumidity(weather)
            this.text.setText(text)
        }
        text.setVisible(isVisible)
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
