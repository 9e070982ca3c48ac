/*
 * Gives the cricket loop a flat 0.1 volume, or 0 in rain or snow, below 12 °C, with unknown
 * temperature, or once the sun is above LandscapeContext.DAY_ELEVATION.
 */
package yo.lib.mp.gl.sound

import observable.LandscapeContext

/**
 * Crickets on warm dry evenings and nights.
 */
class CricketSoundController(soundContext: SoundContext) : LoopSoundController(soundContext, "crickets_loop_1") {
    override fun computeVolume(): Float {
        val c = soundContext
        if (c.isPrecipitation || c.temperature.isNaN() || c.temperature < 12f) return 0f
        if (c.sunElevation > LandscapeContext.DAY_ELEVATION) return 0f
        return 0.1f
    }
}
