package app.sound

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import app.locale.Localizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Time helpers over milliseconds. A GMT time is milliseconds since the epoch; a local time is
 * kept the same way, with the local clock fields read as if they were GMT (gmt + time zone).
 * Time zones are offsets in hours. 0 (and any negative marker) stands for an unset time.
 */
object TimeFormat {
    const val DAY_MS = 24 * 3600 * 1000L

    /**
     * The device's time zone now, in hours from GMT.
     */
    @JvmStatic
    fun getDeviceTimeZone(): Float = java.util.TimeZone.getDefault().getOffset(now()) / HOUR_MS.toFloat()
    private const val HOUR_MS = 3600 * 1000L
    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    private val FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val isoPattern = Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)(?:[T ](\\d\\d?):(\\d\\d?)(?::(\\d\\d?)(?:\\.(\\d{1,3}))?)?)?(Z|[+-]\\d\\d?(?::?(\\d\\d))?)?")

    /**
     * Minutes added to the device clock so that now() agrees with the server's GMT.
     */
    private var gmtCorrection = 0

    @JvmStatic
    fun getGmtCorrectionMinutes(): Int = gmtCorrection

    /**
     * Fires when the correction moves now().
     */
    @JvmField
    val changeSignal = Signal<Event>()

    /**
     * A zone offset in hours as a time zone id: 3.5 gives "GMT+03:30", -5 gives "GMT-05:00".
     */
    @JvmStatic
    fun formatOffset(hours: Float): String {
        val minutes = Math.round(Math.abs(hours) * 60)
        return String.format(java.util.Locale.US, "GMT%s%02d:%02d", if (hours < 0) "-" else "+", minutes / 60, minutes % 60)
    }

    @JvmStatic
    fun setGmtCorrectionMinutes(minutes: Int) {
        if (gmtCorrection == minutes) return
        gmtCorrection = minutes
        changeSignal.dispatch(null)
    }

    @JvmStatic
    fun now(): Long = System.currentTimeMillis() + gmtCorrection * 60_000L

    /** The start of the minute that holds the time in ms. */
    @JvmStatic
    fun floorToMinute(ms: Long): Long = ms - Math.floorMod(ms, 60000L)

    /** The start of the hour that holds the time in ms. */
    @JvmStatic
    fun trimToHour(ms: Long): Long = ms - Math.floorMod(ms, HOUR_MS)

    @JvmStatic
    fun currentTimeMs(): Long = now()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    /** How long ago, from a number of seconds: "just now", "5 min ago", "2 h ago", "3 d ago". */
    @JvmStatic
    fun formatAgo(seconds: Long): String {
        val minutes = seconds / 60
        return when {
            minutes < 1 -> Localizer.translate("just now")
            minutes < 60 -> Localizer.format("{0} min ago", minutes.toString())
            minutes < 24 * 60 -> Localizer.format("{0} h ago", (minutes / 60).toString())
            else -> Localizer.format("{0} d ago", (minutes / (24 * 60)).toString())
        }
    }

    @JvmStatic
    fun currentGmtMillis(): Long = now()

    @JvmStatic
    fun nowGmt(): Long = now()

    /** The time in ms, as task timings read it. */
    fun getTimeMs(): Long = now()

    @JvmStatic
    fun isUnset(time: Long): Boolean = time <= 0L

    @JvmStatic
    fun isNaN(time: Long): Boolean = isUnset(time)

    @JvmStatic
    fun isUndefined(time: Long): Boolean = isUnset(time)

    /**
     * The time of the given clock fields read as GMT; month is 1 to 12.
     */
    @JvmStatic
    fun dateTime(year: Int, month: Int, day: Int, hours: Int, minutes: Int, seconds: Int): Long =
        LocalDateTime.of(year, month, day, hours, minutes, seconds).toInstant(ZoneOffset.UTC).toEpochMilli()

    private fun utc(time: Long): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC)

    /**
     * "yyyy-MM-ddTHH:mm:ss", the clock fields of the time read as GMT; parse reads it back.
     */
    @JvmStatic
    fun format(time: Long): String = ISO.format(utc(time))

    @JvmStatic
    fun formatTime(time: Long): String = format(time)

    @JvmStatic
    fun getFullDateTimeString(time: Long): String = FULL.format(utc(time))

    /**
     * Reads an ISO date with optional time and zone ("2015-06-10", "2015-06-10T06:20:00Z",
     * "2015-06-10T06:20+03:00"). A zone shifts the result to GMT. Null or empty text gives 0.
     */
    @JvmStatic
    fun parse(text: String?): Long {
        if (text.isNullOrEmpty()) return 0L
        val m = isoPattern.find(text) ?: throw IllegalArgumentException("unexpected time text: $text")
        val g = m.groupValues
        fun num(i: Int) = if (g[i].isEmpty()) 0 else g[i].toInt()
        var time = LocalDateTime.of(num(1), num(2), num(3), num(4), num(5), num(6))
            .toInstant(ZoneOffset.UTC).toEpochMilli()
        if (g[7].isNotEmpty()) time += g[7].padEnd(3, '0').toLong()
        val zone = g[8]
        if (zone.isNotEmpty() && zone != "Z" && zone != "z") {
            val sign = if (zone[0] == '-') -1 else 1
            val hours = zone.substring(1, minOf(zone.length, 3)).trimEnd(':').toInt()
            time -= sign * (hours * HOUR_MS + num(9) * 60_000L)
        }
        return time
    }

    @JvmStatic
    fun parseTime(text: String?): Long = parse(text)

    /**
     * "yyyy-MM-dd", the date of the time read as GMT (as intents carry a day); parseDate reads it
     * back.
     */
    @JvmStatic
    fun formatDate(time: Long): String = DATE.format(utc(time))

    @JvmStatic
    fun parseDate(text: String?): Long = parse(text)

    @JvmStatic
    fun compare(a: Long, b: Long): Int = a.compareTo(b)

    @JvmStatic
    fun toLocalTime(gmt: Long, timeZone: Float): Long = gmt + (timeZone * HOUR_MS).toLong()

    @JvmStatic
    fun localToGmt(local: Long, timeZone: Float): Long = local - (timeZone * HOUR_MS).toLong()

    /**
     * Midnight of the time's day.
     */
    @JvmStatic
    fun dayStart(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    @JvmStatic
    fun getDayStart(time: Long): Long = dayStart(time)

    /**
     * The time's day counted from the epoch's day.
     */
    @JvmStatic
    fun offset(time: Long): Float = (dayStart(time) / DAY_MS).toFloat()

    @JvmStatic
    fun getDay(time: Long): Long = dayStart(time)

    /**
     * Whole days from the day of b to the day of a.
     */
    @JvmStatic
    fun daysBetween(a: Long, b: Long): Long = (dayStart(a) - dayStart(b)) / DAY_MS

    /**
     * The hours since midnight, with their fraction.
     */
    @JvmStatic
    fun hoursOfDay(time: Long): Float = (time - dayStart(time)) / HOUR_MS.toFloat()

    @JvmStatic
    fun getHours(time: Long): Int = utc(time).hour

    @JvmStatic
    fun getMinutes(time: Long): Int = utc(time).minute

    @JvmStatic
    fun getSeconds(time: Long): Int = utc(time).second

    /**
     * The month, 0 for January.
     */
    @JvmStatic
    fun getMonth(time: Long): Int = utc(time).monthValue - 1

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = utc(time).dayOfMonth

    /**
     * The weekday as Calendar counts it: 1 for Sunday to 7 for Saturday (callers index Sunday-first
     * name lists with it minus 1).
     */
    @JvmStatic
    fun getDayOfWeek(time: Long): Int = utc(time).dayOfWeek.value % 7 + 1

    /**
     * A day's title from its weekday name and day of month: "Monday 15", or "15 Monday" in
     * Japanese.
     */
    @JvmStatic
    fun formatDayTitle(weekday: String, dayOfMonth: String, locale: String?): String =
        if (locale == "ja") "$dayOfMonth $weekday" else "$weekday $dayOfMonth"

    /**
     * Whether a GMT time falls on today's date in the device's time zone.
     */
    @JvmStatic
    fun isToday(gmt: Long): Boolean {
        val zone = ZoneId.systemDefault()
        return Instant.ofEpochMilli(gmt).atZone(zone).toLocalDate() == LocalDate.now(zone)
    }

    /**
     * The day of the year (1 for January 1st) now, in a time zone given in hours from GMT.
     */
    @JvmStatic
    fun dayOfYear(timeZone: Float): Int = utc(toLocalTime(now(), timeZone)).dayOfYear

    /**
     * The start of the current sale cycle: the first day of this month, GMT.
     */
    @JvmStatic
    fun saleCycleStart(): Long {
        val d = utc(now())
        return dateTime(d.year, d.monthValue, 1, 0, 0, 0)
    }

    @JvmStatic
    fun yearOf(time: Long): Int = utc(time).year

    /**
     * The month, 0 for January, as getMonth.
     */
    @JvmStatic
    fun monthOf(time: Long): Int = getMonth(time)

    /**
     * The local time's day at the given hour, e.g. 6.5 for half past six.
     */
    @JvmStatic
    fun withHours(local: Long, hours: Float): Long = dayStart(local) + (hours * HOUR_MS).toLong()

    /**
     * Moves the clock that now() reads so that it shows the time (to the minute).
     */
    @JvmStatic
    fun setDebugTime(time: Long) = setGmtCorrectionMinutes(((time - System.currentTimeMillis()) / 60_000L).toInt())

    /**
     * The time zone's offset from GMT, in ms.
     */
    @JvmStatic
    fun getTimeZoneOffset(timeZone: Float): Long = (timeZone * HOUR_MS).toLong()

    /**
     * The local time now in the time zone.
     */
    @JvmStatic
    fun getLocalTime(timeZone: Float): Long = toLocalTime(now(), timeZone)

    @JvmStatic
    fun getLocalNow(timeZone: Float): Long = getLocalTime(timeZone)

    @JvmStatic
    fun getStartOfDay(time: Long): Long = dayStart(time)

    @JvmStatic
    fun getDaysBetween(a: Long, b: Long): Long = daysBetween(a, b)

    /**
     * Whole days from today, at the place timeZoneOffset (ms) away from GMT, to the local day of
     * date; negative once it is past.
     */
    @JvmStatic
    fun daysUntil(date: Long, timeZoneOffset: Long): Long = daysBetween(date, now() + timeZoneOffset)
}
