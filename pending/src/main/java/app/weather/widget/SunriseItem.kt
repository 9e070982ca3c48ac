package app.weather.widget

import app.locale.localize
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import stage.YoStage
import time.TimeSettings
import ui.SunTimeView

class SunriseItem : BaseWeatherItem() {

    private val view by lazy {
        val stage = inspector.requireStage() as YoStage
        // Spacing is 4 units scaled by the stage factor, e.g. factor 2 gives 8.
        val f = 4 * stage.scaling.factor
        val textField = inspector.findTextField("[sunrise]")
        val sprite = YoStage.getInstance().textureManager.getTexture("sunrise")
        SunTimeView(sprite, textField).apply {
            spacing = f
            (layout as HorizontalLayout).direction = 2
        }

    }

    override val container: DisplayObject
        get() = view

    override fun onAttach() {}

    override fun onDetach() {}

    override fun update() {
        val sunriseSetTime = inspector.momentModel.day.getSunRiseSetTime()
        val time = sunriseSetTime.getSunriseTime()
        val text = when {
            // A time of 0 means no sunrise that day, shown as the lowercased "Absent" text.
            time != 0L -> TimeSettings.getSettings().formatTime(time, false, true)
            else -> localize("Absent").lowercase()
        }
        // A null formatted time becomes an empty label.
        view.textField.text = text ?: ""
        applyColors()
    }

    override fun refresh() {
        applyColors()
    }

    private fun applyColors() {
        view.colorLight = inspector.multColor
        view.alpha = inspector.alpha
    }
}
