/*
 * Whale that swims with size-scaled speed limits and leaves a wake of particles whose strength and
 * rate come from its behavior.
 */
package app.landscape.ocean

import app.landscape.ocean.BaseSeaLife.Companion.Info
import kotlin.math.max
import kotlin.random.Random
import ocean.OceanLandscape2
import ocean.VesselWakeParticles

class WhaleLife(oceanLife: OceanLandscape2, symbolName: String, info: Info): BaseSeaLife(oceanLife, symbolName, info) {
    override fun doStageAdded() {
        super.doStageAdded()
        // The particles are built in a task posted to the renderer, so they appear after stage add
        // returns.
        host.getRenderer().post {
            var p = VesselWakeParticles(this)
            addChild(p)
            setWakeParticles(p)
            p.particles.alpha = .75f
            p.particles.setAngleRange(-80f, 10f)
            p.strengthScale = behavior.getWakeStrength() / 15
            // Emission rate is divided by the strength scale times 240, so stronger wakes emit
            // fewer particles per unit of rate.
            p.particles.setEmitRate(behavior.getWakeRate()/(p.strengthScale * 240f))
            // Sits 0.45 of the unscaled width behind the origin.
            p.x = -width / scale * 0.45f
            p.y = 0f
        }
    }

    init {
        spriteIndex = 2
        sprite = "yolib/duck-08"
        // Size is only floored at 1, not capped, so size 20 gives factor 2 and max speed 0.075.
        val y0 = max(info.size / 10f, 1f)
        val y02 = y0 * y0
        maxSpeed = 0.3f / y02
        acceleration = 0.65f / y02
        turnRate = 0.005f / y0
        baseVelocity *= 1f + (Random.nextFloat() - 0.5f) * 0.1f
    }
}
