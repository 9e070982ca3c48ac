package astro

/**
 * The sun and the moon in the sky of one place at one moment, as [SunMoonStateComputer] finds
 * them. Angles are in degrees.
 */
class SunMoonState {
    @JvmField
    val sun = SkyPosition()

    @JvmField
    val moon = SkyPosition()

    /**
     * The lit share of the moon's disc, from 0 (new moon) to 1 (full moon).
     */
    @JvmField
    var moonPhase = 0.0

    /**
     * Where the lit limb of the moon faces, in degrees from the north point of its disc towards
     * the east.
     */
    @JvmField
    var moonAngle = 0.0

    /**
     * True while the lit share grows, from the new moon to the full moon.
     */
    @JvmField
    var isMoonGrowing = false

    val sunPosition: SkyPosition
        get() = sun

    val sunElevation: Double
        get() = sun.elevation

    fun setContent(other: SunMoonState) {
        sun.setContent(other.sun)
        moon.setContent(other.moon)
        moonPhase = other.moonPhase
        moonAngle = other.moonAngle
        isMoonGrowing = other.isMoonGrowing
    }

    override fun toString(): String = "sun=$sun, moon=$moon, moonPhase=$moonPhase"

    /**
     * A body's place in the sky: its height above the horizon, its azimuth from the north through
     * the east, and its declination.
     */
    class SkyPosition {
        @JvmField
        var elevation = 0.0

        @JvmField
        var azimuth = 0.0

        @JvmField
        var declination = 0.0

        val altitude: Double
            get() = elevation

        fun setContent(other: SkyPosition) {
            elevation = other.elevation
            azimuth = other.azimuth
            declination = other.declination
        }

        override fun toString(): String = "elevation=$elevation, azimuth=$azimuth"
    }
}
