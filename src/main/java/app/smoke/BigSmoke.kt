/*
 * Configures Smoke for a dense plume: spawn gaps of 30 to 54 ms, larger puffs, wind turned off and
 * a timer step of 40 ms scaled by density.
 */
package app.smoke

import app.common.DebugFlags
import app.common.FloatRange
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RenderTextureDrawer

class BigSmoke(puffSubTextures: Array<RenderTextureDrawer>, container:  DisplayContainer?): Smoke(puffSubTextures, container) {

    init {
        intensity = 0.8f
        spawnDelayRange =  FloatRange(30f, 54f)
        spawnDelayMs = 200
        baseDurationMs = 200
        intensityRate = 0.65f
        val s = 0.45f
        val sd = 100f
        val sc = 60f
        // sv is 60% of s, so puff sizes range from 0.18 to 0.72.
        val sv = s / sd * sc
        puffSizeRange =  FloatRange(s - sv, sv + s)
        scale = 0.9f
        angle = -120f
        speedScale = 12f
        windFactor = 2f
        useWind = false
        clock.setDelay((DebugFlags.density * 40f).toLong())
    }

    override protected fun prepareUpdate() {
    }
}
