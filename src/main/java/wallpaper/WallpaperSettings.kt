package wallpaper

import android.util.SparseIntArray
import app.host.LocationIdEvent
import app.host.MomentEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment

/**
 * The selection that the widgets and the wallpaper share: the location and moment last picked in a
 * widget, and each forecast widget's selected day. The widgets and the wallpaper follow it
 * through its signals.
 */
class WallpaperSettings {
    /** A widget selected a location and moment ([MomentEvent]). */
    @JvmField
    val onSelectionChange = Signal<Event>()

    /** The moment shown for a location changed ([MomentEvent]); clock widgets and the wallpaper follow it. */
    @JvmField
    val onMomentChange = Signal<Event>()

    /** A forecast widget's selected day changed ([LocationIdEvent]). */
    @JvmField
    val onLocationEvent = Signal<Event>()

    var locationId: String? = null
        private set

    val moment = Moment()

    private val selectedDays = SparseIntArray()

    val selectedLocationId: String?
        get() = locationId

    fun select(locationId: String, moment: Moment) {
        this.locationId = locationId
        this.moment.assign(moment)
        onSelectionChange.dispatch(MomentEvent(locationId, this.moment))
        onMomentChange.dispatch(MomentEvent(locationId, this.moment))
    }

    fun updateMoment(locationId: String, moment: Moment) {
        onMomentChange.dispatch(MomentEvent(locationId, moment))
    }

    /** The day a forecast widget shows, 0 for today. */
    fun getSelectedDay(widgetId: Int): Int = selectedDays.get(widgetId, 0)

    fun selectDay(widgetId: Int, locationId: String, day: Int) {
        if (getSelectedDay(widgetId) == day) return
        selectedDays.put(widgetId, day)
        onLocationEvent.dispatch(LocationIdEvent(locationId))
    }
}
