/*
 * Sea creatures for the ocean landscape whose swimming follows the wind: a duck that turns and
 * speeds up with the wind, small fish drifting with it, a vessel that sinks after meeting an
 * iceberg, and a whale trailing wake particles. Each sets its sprite, speed limits and a slightly
 * randomised base velocity at construction and overrides parts of the shared movement and
 * placement logic.
 */
package app.landscape.ocean

import app.landscape.ocean.BaseSeaLife.Companion.Info
import app.landscape.ocean.BaseSeaLife.Companion.Placement as Mode
import app.belneto.WaterLayer
import app.util.EasingFunctions
import kotlin.math.abs
import kotlin.random.Random
import observable.LandscapeContext
import ocean.OceanLandscape2
import rs.lib.mp.event.DeltaEvent

class DuckLife(oceanLife: OceanLandscape2, symbolName: String, info: Info): BaseSeaLife(oceanLife, symbolName, info) {
    /**
     * Below 1e-6 of wind the previous heading and speed are kept; otherwise direction 1 is used
     * for negative wind and 2 for positive, and speed grows with wind squared, so wind 5 gives 1.5
     * times the base speed.
     */
    private fun updateDirection() {
        val t = context.windSpeed
        val direction = abs(t)
        if (direction > 1e-6f) {
            this.direction = if (t < 0.0f) 1 else 2
            vx = abs(baseVelocity) * (direction * direction * 0.02f + 1.0f) * directionSign
        }
    }

    /**
     * With wind and an offscreen placement, the duck starts at the screen edge it swims away from,
     * shifted half its width outward in world space; in every other case the base placement is
     * used.
     */
    override fun handleOffscreen(mode: Mode) {
        val t = context.windSpeed
        val direction = abs(t)
        if ((mode == Mode.OFFSCREEN_INSTANT || mode == Mode.OFFSCREEN_DELAYED) && direction > 1e-6f) {
            this.direction = if (t < 0.0f) 1 else 2
            if (this.direction == 2) {
                screenX = 0f
                worldX -= width/2
            }
            else {
                screenX = landscapeView.viewWidth
                worldX += width/2
            }
        } else {
            super.handleOffscreen(mode)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateDirection()
    }

    override fun updateMovement(e: DeltaEvent) {
        updateDirection()
    }

    init {
        spriteIndex = 3
        sprite = "yolib/duck-08"
        // Bigger ducks are slower: size 14 gives factor 1 and max speed 0.05, while size 28 is
        // clamped to 1.6, giving max speed 0.05/2.56 ≈ 0.0195.
        val y0 = EasingFunctions.clamp(info.size / 14f, 1f, 1.6f)
        val y02 = y0 * y0
        maxSpeed = 0.05f / y02
        acceleration = 0.6f / y02
        turnRate = 0.003f / y0
        // Jitters the base velocity by up to ±5%.
        baseVelocity *= 1f + (Random.nextFloat() - 0.5f) * 0.1f
    }

    companion object {
        fun adjust(context: LandscapeContext, input: Float): Float = scaleBySpeed(context, input)

        /**
         * Damps a value by the water wake for the absolute wind speed, dividing by 1 + 3·wake, so
         * a wake of 1 cuts it to a quarter.
         */
        fun scaleBySpeed(context: LandscapeContext, input: Float): Float {
            val t = context.windSpeed
            val t2 =  abs(t)
            val wake = WaterLayer.computeWake(t2)
            return input/(1f + 3f*wake)
        }
    }
}
