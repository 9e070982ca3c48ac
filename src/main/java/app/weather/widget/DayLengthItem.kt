/*
 * Shows the inspector's current moment day length, formatted by MomentModelUtil, in the
 * "[dayLength]" text field, which it looks up once on first use.
 */
package app.weather.widget

import font.TextField
import yo.lib.mp.model.location.moment.MomentModelUtil

/**
 * displays day length
 */
class DayLengthItem : WeatherTextItem() {
    private val dayLength by lazy { inspector.findTextField("[dayLength]") }

    override fun getLabel(): String {
        return MomentModelUtil.formatDayLength(inspector.moment)
    }

    override fun getTextField(): TextField {
        return dayLength
    }
}
