package weather.settings

import app.data.result.ActivityResultData
import app.util.Bundle2
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo

// The forms in which the current weather settings call the list rows, the model and signals.

var HeaderItem.isExpanded: Boolean
    get() = expanded
    set(value) {
        expanded = value
    }

fun HeaderItem.setSubtitle(value: String) {
    subtitle = value
}

/** A paid station: locked unless the licence is unlimited. */
val StationItem.isPremium: Boolean
    get() = isPaidPws

val StationItem.stationId: String
    get() = id

fun YoModel.isMapAvailable(): Boolean = isMapAvailable

fun LocationInfo.getName(): String = name ?: ""

internal fun <T> ValueSignal<T>.setValue(value: T) {
    this.value = value
}

/** Drops every listener. */
internal fun <T> Signal<T>.dispose() = clear2()

/** The result's extras. */
internal fun ActivityResultData.requireData(): Bundle2 = extras
