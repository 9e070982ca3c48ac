package rs.lib.mp.time

import app.sound.TimeFormat
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A point in time at a place: GMT milliseconds and the place's time zone in hours from GMT.
 * A live moment follows the clock, a fixed one keeps the time it was set to.
 * Changes are collected until apply(), which dispatches onChange once.
 */
class Moment {
    @JvmField
    val onChange = Signal<Event>()
    private var live = true
    private var fixedGmt = 0L
    private var timeZone = 0f
    private var changed = false

    fun isLive(): Boolean = live

    fun getGmt(): Long = if (live) TimeFormat.now() else fixedGmt

    fun getTime(): Long = getGmt()

    fun getTimeZone(): Float = timeZone

    fun setTimeZone(value: Float) {
        if (timeZone == value) return
        timeZone = value
        changed = true
    }

    fun getLocalTimeMs(): Long = TimeFormat.toLocalTime(getGmt(), timeZone)

    /**
     * Fixes the moment at the given local time of its time zone.
     */
    fun setLocalTimeMs(local: Long) {
        val gmt = TimeFormat.localToGmt(local, timeZone)
        if (!live && fixedGmt == gmt) return
        live = false
        fixedGmt = gmt
        changed = true
    }

    /**
     * Hours since local midnight, with the fraction of the hour, e.g. 13.5 at half past one.
     */
    fun getLocalRealHour(): Float = TimeFormat.hoursOfDay(getLocalTimeMs())

    fun goLive() {
        if (live) return
        live = true
        changed = true
    }

    fun apply() {
        if (!changed) return
        changed = false
        onChange.dispatch(Event("change"))
    }
}
