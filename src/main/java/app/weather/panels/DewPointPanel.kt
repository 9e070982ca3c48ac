/*
 * Shows the dew point of the host's current weather in a single text field, which stays hidden
 * while no weather is present.
 */
package app.weather.panels

import font.TextField
import font.FontStyleFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class DewPointPanel : WeatherPanelBase() {
    /**
     * The field is built from the host font style on first access, so the host must be reachable
     * before update, refresh or getView runs.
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
        text.setVisible(isVisible)
        if (isVisible) {
            val text = WeatherUtil.formatDewPoint(weather)
            this.text.setText(text)
        }
        // Colors are reapplied on every update, hidden or not, and again on refresh.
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

    val text: TextField by textHolder
}
