/*
 * Drives a bike ride: each tick moves the man by his x velocity and spins the shatun while he
 * pedals. The ride can end at targetX. A random timer toggles pedalling, and the body plays only
 * while both the script and pedalling are active.
 */
package yo.lib.gl.town.bike

import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import app.random.RandomUtil
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBody
import yo.lib.gl.town.man.ManScript

class BikeRideScript(man: Man, private val bike: Bike) : ManScript(man) {
    private lateinit var shatun: DisplayObject
    var targetX = java.lang.Float.NaN
    private var cycleTimer = -1f
    private var isCycling = true

    private fun scheduleCycleTimer() {
        if (isCycling) {
            // Both states last 2 to 8 seconds, given in milliseconds to match doTick.
            cycleTimer = RandomUtil.randomBetween(2f, 8f) * 1000
        } else {
            cycleTimer = RandomUtil.randomBetween(2f, 8f) * 1000
        }
    }

    private fun updateBodyPlay() {
        creature.body.isPlay = isPlay && isCycling
    }

    override fun doFinish() {
        if (isCancelled) return

        man.canDragHorizontally = false

        man.exited()
    }

    override fun doPlay(play: Boolean) {
        if (creature.isDisposed) return
        updateBodyPlay()
    }

    override fun doStart() {
        man.canDragHorizontally = true

        shatun = bike.mc.getChildByName("shatun")

        val body = man.body as ManBody

        body.startAnimation()
        updateBodyPlay()

        // With an 80% chance and a positive speed the timer starts. Otherwise cycleTimer stays at
        // -1 and the rider pedals throughout.
        if (RandomSource.random.nextDouble() < .8 && man.speed > 0 * man.vectorScale * man.scale) {
            scheduleCycleTimer()
        }
    }

    override fun doTick(timeMs: Long) {
        val creature = creature

        creature.worldX = creature.worldX + creature.vx * timeMs

        if (isCycling) {
            shatun.rotation = shatun.rotation + bike.shatunRotationSpeed * timeMs
        }

        if (cycleTimer != -1f) {
            cycleTimer -= timeMs.toFloat()
            if (cycleTimer < 0) {
                isCycling = !isCycling
                updateBodyPlay()
                scheduleCycleTimer()
            }
        }

        // NaN means there is no target, so the ride never finishes by itself.
        if (java.lang.Float.isNaN(targetX)) return

        // worldX is snapped to targetX before finish(). With direction 1, that happens once worldX
        // drops below targetX.
        if (creature.direction == 1) {
            if (creature.worldX < targetX) {
                creature.worldX = targetX
                finish()
            }
        } else {
            if (creature.worldX > targetX) {
                creature.worldX = targetX
                finish()
            }
        }
    }

    @JvmName("setTargetXValue")
    fun setTargetX(value: Float) {
        targetX = value
    }
}
