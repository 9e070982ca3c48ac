/*
 * Shows the sunset time beside a sunset sprite, laid out right to left with spacing of four times
 * the DPI scale. update writes the text and colors, while refresh only reapplies the inspector's
 * color and alpha.
 */
package app.weather.widget

import app.locale.localize
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import time.TimeFormatSettings
import ui.scroll.LabeledLayout

class SunsetItem : BaseWeatherItem() {

    private val view by lazy {
        val stage = inspector.requireStage()
        val f = 4 * stage.uiManager.dpiScale
        val textField = inspector.findTextField("[sunset]")
        val sprite = stage.getAtlas().getSprite("sunset")
        LabeledLayout(sprite, textField).apply {
            setSpacing(f)
            (layout as HorizontalLayout).direction = HorizontalLayout.RIGHT_TO_LEFT
        }

    }

    override val container: DisplayObject
        get() = view

    override fun onAttach() {}

    override fun onDetach() {}

    override fun update() {
        val sunriseSetTime = inspector.momentModel.day.getSunRiseSetTime()
        val time = sunriseSetTime.getSunsetTime()
        // A sunset time of 0 means the day has none, shown as lowercase localized Absent.
        val text = when {
            time != 0L -> TimeFormatSettings.getDefault().formatTime(time)
            else -> localize("Absent").lowercase()
        }
        // A null result from the formatter becomes an empty label.
        view.label.setText(text ?: "")
        applyColors()
    }

    override fun refresh() {
        applyColors()
    }

    private fun applyColors() {
        view.color = inspector.multColor
        view.alpha = inspector.alpha
    }
}
