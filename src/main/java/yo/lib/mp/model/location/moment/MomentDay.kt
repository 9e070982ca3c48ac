package yo.lib.mp.model.location.moment

import app.sound.TimeFormat
import astro.SunRiseSet
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The local day of the model's moment at its location: the date, the season, sunrise and sunset.
 * [onChange] fires when another day begins or the location changes.
 */
class MomentDay(private val model: MomentModel) {
    @JvmField
    val onChange = Signal<Event>()

    /**
     * The local midnight that starts the day, in local milliseconds.
     */
    var date = 0L
        private set

    /**
     * A season the debug tools force, else null.
     */
    var debugSeasonId: String? = null
        set(value) {
            if (field == value) return
            field = value
            model.requestDelta().day = true
            model.apply()
        }

    private var sunRiseSet: SunRiseSet? = null

    val seasonId: String?
        get() = debugSeasonId ?: model.location.getSeasonId()

    val isMoonGrowing: Boolean
        get() = model.astro.sunMoonState.isMoonGrowing

    /**
     * Sunrise and sunset of the day; both absent (0) while the location is not known.
     */
    fun getSunRiseSetTime(): SunRiseSet {
        return sunRiseSet ?: SunRiseSet(null, 0L, 0f, "sunRiseSet").also { sunRiseSet = it }
    }

    /**
     * 0 is Sunday, 6 is Saturday.
     */
    fun getWeekDay(): Int = TimeFormat.getDayOfWeek(date) - 1

    fun isWeekend(): Boolean {
        val day = getWeekDay()
        return day == 0 || day == 6
    }

    /**
     * Whether the day is the holiday of the given kind, see LocationInfo.isNotableDate().
     */
    fun isNotableDate(kind: Int): Boolean {
        val info = model.location.info ?: return false
        val dayOfYear = java.time.Instant.ofEpochMilli(date).atZone(java.time.ZoneOffset.UTC).dayOfYear
        return info.isNotableDate(dayOfYear, kind)
    }

    /**
     * Takes the day of the model's moment; with [force] sunrise and sunset are computed again even
     * on the same day, as after a move to another place. True when the day changed.
     */
    internal fun update(force: Boolean): Boolean {
        val moment = model.moment
        val day = TimeFormat.dayStart(moment.getLocalTimeMs())
        if (day == date && !force) return false
        date = day
        val info = model.location.info
        sunRiseSet = if (info == null) null else {
            val dayStartGmt = TimeFormat.localToGmt(day, moment.getTimeZone())
            SunRiseSet(info.earthPosition, dayStartGmt, moment.getTimeZone(), "sunRiseSet")
        }
        onChange.dispatch(Event(Event.changeType()))
        return true
    }
}
