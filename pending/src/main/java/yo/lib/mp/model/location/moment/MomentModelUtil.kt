package yo.lib.mp.model.location.moment

import app.locale.Localizer
import java.util.Locale

/**
 * Texts about a model's day for the widgets and the inspector.
 */
object MomentModelUtil {
    /**
     * The local time of sunrise as "H:MM", or "absent" when the sun does not rise that day.
     */
    @JvmStatic
    fun formatSunrise(model: MomentModel): String = formatLocalTime(model.day.getSunRiseSetTime().getSunriseTime())

    @JvmStatic
    fun formatSunset(model: MomentModel): String = formatLocalTime(model.day.getSunRiseSetTime().getSunsetTime())

    /**
     * From sunrise to sunset as "H:MM"; "0:00" on a polar night and "24:00" on a polar day.
     */
    @JvmStatic
    fun formatDayLength(model: MomentModel): String {
        val riseSet = model.day.getSunRiseSetTime()
        val rise = riseSet.getRiseHour()
        val set = riseSet.getSetHour()
        val hours = when {
            !rise.isNaN() && !set.isNaN() -> if (set > rise) set - rise else set + 24 - rise
            !rise.isNaN() -> 24 - rise
            !set.isNaN() -> set
            else -> if (model.astro.sunMoonState.sun.elevation > 0) 24.0 else 0.0
        }
        val minutes = Math.round(hours * 60)
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)
    }

    private fun formatLocalTime(time: Long): String {
        if (time == 0L) return Localizer.localize("Absent").lowercase(Locale.ROOT)
        val minutes = Math.floorMod(time / 60000, 24 * 60L)
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)
    }
}
