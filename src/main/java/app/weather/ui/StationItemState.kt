package app.weather.ui

import weather.settings.StationItem

/** The station is one of those near the location (its description is shown bold). */
val StationItem.isNearby: Boolean
    get() = nearby

/** The row's radio icon shows off: the station is not the selected one. */
val StationItem.isIconOff: Boolean
    get() = !selected
