package app.geometry2

import astro.SunMoonState
import astro.SunMoonStateComputer
import geo.EarthPosition

/**
 * The sun's place in the sky of a location at a GMT time, as the TV provider list asks it: the time
 * first, then the position.
 */
class SunCalculator : SunMoonStateComputer() {
    fun setTime(gmt: Long) = setTimeGmt(gmt)

    fun getSunPosition(position: EarthPosition): SunMoonState.SkyPosition = getSunMoonState(position).sun
}
