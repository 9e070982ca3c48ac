package icons

import yo.app.R

/** The icons of the location search rows, by what the row is. */
object IconIds {
    @JvmField val TARGET = R.drawable.ic_place_grey_24dp
    @JvmField val GEO_LOCATION = R.drawable.ic_my_location_grey_24dp
    @JvmField val FAVORITE = R.drawable.ic_heart_outline_grey600_24dp
    @JvmField val RECENT = R.drawable.ic_history_grey_24dp
    @JvmField val AIRPORT = R.drawable.ic_flight_grey_24dp
    @JvmField val DRAG_HANDLE = R.drawable.ic_drag_handle_grey_24dp
}
