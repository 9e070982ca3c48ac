package astro

import geo.EarthPosition
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Finds the sun and the moon in the sky of a place at a GMT time, with the low-precision formulas
 * of the astronomical almanac (good to a fraction of a degree for the sun, about a degree for the
 * moon).
 */
open class SunMoonStateComputer {
    private var gmt = 0L
    private val state = SunMoonState()

    fun setTimeGmt(gmt: Long) {
        this.gmt = gmt
    }

    /**
     * The state at the time set by [setTimeGmt]; the same object is filled on every call.
     */
    fun getSunMoonState(position: EarthPosition): SunMoonState {
        val d = daysSinceJ2000(gmt)
        val lat = position.latitude * RAD
        val lst = siderealTime(d, position.longitude)

        val sun = sunEquatorial(d)
        fillHorizontal(state.sun, sun[0], sun[1], lat, lst)
        val moon = moonEquatorial(d)
        fillHorizontal(state.moon, moon[0], moon[1], lat, lst)

        // The angle between the sun and the moon seen from the Earth gives the lit share.
        val sunRa = sun[0]
        val sunDec = sun[1]
        val moonRa = moon[0]
        val moonDec = moon[1]
        val elongation = acos(
            (sin(sunDec) * sin(moonDec) + cos(sunDec) * cos(moonDec) * cos(sunRa - moonRa)).coerceIn(-1.0, 1.0)
        )
        val incidence = atan2(SUN_DISTANCE_KM * sin(elongation), MOON_DISTANCE_KM - SUN_DISTANCE_KM * cos(elongation))
        val limbAngle = atan2(
            cos(sunDec) * sin(sunRa - moonRa),
            sin(sunDec) * cos(moonDec) - cos(sunDec) * sin(moonDec) * cos(sunRa - moonRa)
        )
        state.moonPhase = (1 + cos(incidence)) / 2
        state.moonAngle = limbAngle / RAD
        // The moon trails the sun eastwards while it grows: the sun stands west of it.
        state.isMoonGrowing = normalizeRadians(moonRa - sunRa) < PI
        return state
    }

    private fun fillHorizontal(out: SunMoonState.SkyPosition, ra: Double, dec: Double, lat: Double, lst: Double) {
        val h = lst - ra
        out.elevation = asin((sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(h)).coerceIn(-1.0, 1.0)) / RAD
        val az = atan2(sin(h), cos(h) * sin(lat) - tan(dec) * cos(lat)) / RAD + 180.0
        out.azimuth = az % 360.0
        out.declination = dec / RAD
    }

    companion object {
        private const val RAD = PI / 180.0
        private const val SUN_DISTANCE_KM = 149598000.0
        private const val MOON_DISTANCE_KM = 385001.0

        fun daysSinceJ2000(gmt: Long): Double = gmt / 86400000.0 + 2440587.5 - 2451545.0

        /**
         * Local sidereal time in radians.
         */
        fun siderealTime(d: Double, longitude: Double): Double =
            normalizeRadians((280.46061837 + 360.98564736629 * d + longitude) * RAD)

        private fun obliquity(d: Double): Double = (23.439 - 0.00000036 * d) * RAD

        /**
         * The sun's right ascension and declination in radians.
         */
        fun sunEquatorial(d: Double): DoubleArray {
            val g = (357.529 + 0.98560028 * d) * RAD
            val q = 280.459 + 0.98564736 * d
            val l = (q + 1.915 * sin(g) + 0.020 * sin(2 * g)) * RAD
            val e = obliquity(d)
            return doubleArrayOf(atan2(cos(e) * sin(l), cos(l)), asin(sin(e) * sin(l)))
        }

        /**
         * The moon's right ascension and declination in radians.
         */
        fun moonEquatorial(d: Double): DoubleArray {
            val l = (218.316 + 13.176396 * d) * RAD
            val m = (134.963 + 13.064993 * d) * RAD
            val f = (93.272 + 13.229350 * d) * RAD
            val lon = l + 6.289 * RAD * sin(m)
            val lat = 5.128 * RAD * sin(f)
            val e = obliquity(d)
            val ra = atan2(sin(lon) * cos(e) - tan(lat) * sin(e), cos(lon))
            val dec = asin(sin(lat) * cos(e) + cos(lat) * sin(e) * sin(lon))
            return doubleArrayOf(ra, dec)
        }

        private fun normalizeRadians(a: Double): Double {
            val r = a % (2 * PI)
            return if (r < 0) r + 2 * PI else r
        }
    }
}
