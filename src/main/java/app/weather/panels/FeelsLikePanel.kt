/*
 * Displays the feels-like temperature of the host's current weather in one text field, which is
 * hidden while no weather is present.
 */
package app.weather.panels

import font.TextField
import font.FontStyleFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class FeelsLikePanel : WeatherPanelBase() {

    /**
     * The field is created lazily from the host's font style on the first use of text, so update,
     * refresh or getView can each trigger its creation.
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
        // When weather is absent, the previous text stays set but hidden.
        text.setVisible(isVisible)
        if (isVisible) {
            val text = WeatherUtil.formatFeelsLike(weather)
            this.text.setText(text)
        }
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
