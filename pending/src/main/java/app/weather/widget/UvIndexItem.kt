package app.weather.widget

import app.locale.localize

class UvIndexItem : WeatherTextItem() {

    override val label by lazy { inspector.findTextField("[uvIndex]") }

    override fun update() {
        val weather = inspector.momentModel.weather
        // Visibility is set before super.update, because the text getter reads it.
        label.isVisible = weather.have && weather.ultraVioletIndex.isProvided
        super.update()
    }

    override val text: String
        get() {
            // Hidden labels get a placeholder.
            if (!label.isVisible) return "?"
            val ui = inspector.momentModel.weather.ultraVioletIndex
            return localize("UV index") + " " +  ui.value
        }
}
