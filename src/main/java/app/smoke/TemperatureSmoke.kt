/*
 * Sets the Smoke's puff parameters from the absolute wind speed and the temperature through linear
 * mappings. Colder, calmer air gives denser, longer-lived puffs, while stronger wind gives shorter
 * fades and faster, more widely spread puffs.
 */
package app.smoke

import app.common.FloatRange
import app.util.FloatMath
import kotlin.math.abs
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RenderTextureDrawer

class TemperatureSmoke(subTextures: Array<RenderTextureDrawer>, container: DisplayContainer? = null) : Smoke(subTextures, container) {

    override fun prepareUpdate() {
        val wind = abs(this.currentWind)
        // The temperature factor goes from 0.7 at -20 to 0.1 at 30 and scales the intensity below.
        val temperature = FloatMath.mapRange(this.temperature, -20f, 30f, 0.7f, 0.1f)
        this.intensity = FloatMath.mapRange(wind, 1f, 20f, 1f, 0f) * temperature
        this.spawnDelayMs = FloatMath.mapRange(wind, 5f, 15f, 3000f, 200f).toLong()
        this.baseDurationMs = FloatMath.mapRange(wind, 5f, 15f, 3000f, 200f).toLong()
        this.intensityRate = FloatMath.mapRange(wind, 5f, 15f, 0.05f, 0.4f)
        val range = FloatMath.mapRange(wind, 1f, 15f, 0.1f, 0.15f)
        // The range is the base size ±25%, so a base of 0.1 gives 0.075 to 0.125.
        puffSizeRange = FloatRange(range - range / 100 * 25, range + range / 100 * 25)
        this.scaleSpeed = FloatMath.mapRange(wind, 0f, 15f, 0.04f, 0.1f)
        this.speedScale = FloatMath.mapRange(wind, 1f, 15f, 0.9f, 4f)
        val map = FloatMath.mapRange(wind, 1f, 12f, 800f, 1f)
        this.spawnDelayRange = FloatRange(map, map)
    }
}
