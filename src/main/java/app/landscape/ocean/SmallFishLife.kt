/*
 * Fish whose horizontal speed is their base velocity plus a share of wind speed, with close fish
 * set up as interactive and far ones as plain background.
 */
package app.landscape.ocean

import app.util.EasingFunctions
import kotlin.random.Random
import ocean.OceanLandscape2
import rs.lib.mp.event.DeltaEvent

open class SmallFishLife(oceanLife: OceanLandscape2, symbolName: String, info: BaseSeaLife.Companion.Info): BaseSeaLife(oceanLife, symbolName, info) {
    override fun updateMovement(e: DeltaEvent) {
        // Wind 2 gives 2·3.6·1.5 = 10.8, so 2.16 is added to the base velocity.
        val vRipple = context.windSpeed*3.6f*1.5000001f
        vx =  baseVelocity + vRipple*0.2f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        behavior.start()
    }

    init {
        // Fish nearer than 100 get sprite 3, input and size-scaled speed limits; farther ones get
        // sprite 4 and keep the inherited limits.
        if (info.distance < 100) {
            spriteIndex = 3
            isInteractive = true
            val y0 = EasingFunctions.clamp(info.size / 14f, 1f, 1.6f)
            val y02 = y0 * y0
            maxSpeed = 0.2f / y02
            acceleration = 0.7f / y02
            turnRate = 0.003f / y0
            baseVelocity *= 1f + (Random.nextFloat() - 0.5f) * 0.1f

        }
        else {
            spriteIndex = 4
            isInteractive = false
        }
    }
}
