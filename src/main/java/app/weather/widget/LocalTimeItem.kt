/*
 * Displays a TimeLabel for the inspector's moment, built lazily on first use; the attach, detach
 * and update hooks are all empty.
 */
package app.weather.widget

import app.indicator.TimeLabel
import rs.lib.mp.pixi.DisplayObject

class LocalTimeItem : BaseWeatherItem() {
    private val view by lazy { TimeLabel(inspector.momentModel.moment) }

    override val container: DisplayObject
        get() = view

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    override fun update() {
    }

}
