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

    /** A place's time zone has been set, so the moment's local times are known. */
    private var timeZoneKnown = false

    fun isLive(): Boolean = live

    /**
     * The moment is now: it follows the clock.
     */
    fun isCurrent(): Boolean = live

    /** The weather's update time can be told in the place's time: its time zone is known. */
    fun isUpdateTimeKnown(): Boolean = timeZoneKnown

    fun getGmt(): Long = if (live) TimeFormat.now() else fixedGmt

    fun getTime(): Long = getGmt()

    fun getTimeMs(): Long = getGmt()

    /** The GMT time in milliseconds. */
    val timestamp: Long
        get() = getGmt()

    /**
     * Fixes the moment at the given GMT time.
     */
    fun setGmt(gmt: Long) {
        if (!live && fixedGmt == gmt) return
        live = false
        fixedGmt = gmt
        changed = true
    }

    fun getTimeZone(): Float = timeZone

    /**
     * The moment is in the device's own time zone.
     */
    fun isLocalTime(): Boolean = timeZone == TimeFormat.getDeviceTimeZone()

    fun setTimeZone(value: Float) {
        timeZoneKnown = true
        if (timeZone == value) return
        timeZone = value
        changed = true
    }

    fun getLocalTimeMs(): Long = TimeFormat.toLocalTime(getGmt(), timeZone)

    fun getLocalTime(): Long = getLocalTimeMs()

    fun setLocalTime(local: Long) = setLocalTimeMs(local)

    /**
     * The local midnight that starts the moment's day, in local milliseconds.
     */
    fun getLocalDay(): Long = TimeFormat.dayStart(getLocalTimeMs())

    /**
     * Fixes the moment at the same time of day on the day that starts at [day] (local
     * milliseconds).
     */
    fun setLocalDay(day: Long) {
        val local = getLocalTimeMs()
        setLocalTimeMs(TimeFormat.dayStart(day) + local - TimeFormat.dayStart(local))
    }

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

    /**
     * Fixes the moment at the given hour of its day, e.g. 13.5 for half past one.
     */
    fun setLocalRealHour(hour: Float) {
        setLocalTimeMs(getLocalDay() + (hour * 3600000L).toLong())
    }

    /**
     * True when the moment's local day is the local day of now at its place.
     */
    fun isToday(): Boolean = getLocalDay() == todayStart()

    fun isTomorrow(): Boolean = getLocalDay() == todayStart() + TimeFormat.DAY_MS

    private fun todayStart(): Long = TimeFormat.dayStart(TimeFormat.toLocalTime(TimeFormat.now(), timeZone))

    /**
     * Takes the time, the time zone and the live state of [other], and tells the listeners of a change (as apply).
     */
    fun assign(other: Moment) {
        timeZoneKnown = other.timeZoneKnown
        if (live == other.live && fixedGmt == other.fixedGmt && timeZone == other.timeZone) return
        live = other.live
        fixedGmt = other.fixedGmt
        timeZone = other.timeZone
        changed = true
        apply()
    }

    fun goLive() {
        if (live) return
        live = true
        changed = true
    }

    /** Ends a change of the moment: dispatches it if one is pending (as apply). */
    fun finish() = apply()

    fun apply() {
        if (!changed) return
        changed = false
        onChange.dispatch(Event("change"))
    }
}
