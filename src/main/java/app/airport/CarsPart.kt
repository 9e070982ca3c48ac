/*
 * Keeps a stream of RunawayCar parts crossing the view. On attach it places one or two cars at
 * random x positions and arms a DelayTimer with a random 10–20 s delay. Each timer tick spawns one
 * car just off the left or right edge and re-arms the timer with a new delay. Pausing stops the
 * timer, and resuming re-arms it. Detaching stops the timer, drops its listener and removes every
 * car.
 */
package app.airport

import app.random.RandomUtil
import random.RandomSource
import app.sound.DelayTimer
import kotlin.math.floor
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart

class CarsPart(s: String?, s1: String?) : LandscapePart(s, s1) {

    /**
     * The delay given here is replaced by restartTimer before the timer is ever started.
     */
    private val timer = DelayTimer(1000, 1)

    private fun spawnCar(): RunawayCar {
        val part = RunawayCar()
        add(part)

        val actor = part.actor
        actor.vx = randomSpeed() * vectorScale
        // Half the width to the left keeps the car fully off-screen. The branch below mirrors it
        // to the same distance past the right edge and reverses its direction.
        actor.worldX = -actor.width / 2f
        actor.worldY = 5f * vectorScale
        if (Math.random() < 0.5) {
            actor.worldX = this.view.width + actor.width / 2f
            actor.vx = -actor.vx
            actor.isFlipX = true
        }

        part.startScript()

        return part
    }

    // Spawn a random number of cars at beginning
    private fun spawnCars() {
        // floor(random × 2) is 0 or 1, so n is 1 or 2.
        val n: Int = 1 + kotlin.math.floor(Math.random() * 2.0).toInt()
        var i = 0
        while (i < n) {
            spawnCarAtRandomX()
            i++
        }
    }

    private fun spawnCarAtRandomX(): RunawayCar {
        val vectorScale: Float = vectorScale
        val part = RunawayCar()
        add(part)

        val actor = part.actor
        actor.vx = randomSpeed() * vectorScale
        // The car can start anywhere from half off the left edge to half off the right. With width
        // 40 and view 800, x is -20 + floor(r × 840), so it falls between -20 and 819.
        actor.worldX = (
            -actor.width / 2f + floor((RandomSource.nextFloat() * (this.view.width + actor.width)).toDouble()).toFloat()
        )
        actor.worldY = 5f * vectorScale

        if (Math.random() < 0.5) {
            actor.vx = -actor.vx
            actor.isFlipX = true
        }

        part.startScript()

        return part
    }

    private fun randomSpeed(): Float {
        // The result lies in [20, 70), and callers scale it by vectorScale.
        return (20f + 50f * Math.random()).toFloat()
    }

    private fun restartTimer() {
        // This gives a random delay of 10 to 20 seconds in milliseconds, and reset restarts the
        // countdown from it.
        val timeout = RandomUtil.randomBetween(10000f, 20000f)
        timer.setDelay(timeout.toLong())
        timer.reset()
        timer.start()
    }

    fun removeCar(p: RunawayCar) {
        // RunawayCar calls this when its move script finishes without being cancelled.
        p.dispose()
    }

    override fun doAttach() {
        spawnCars()
        restartTimer()
        timer.onTick.add(tickListener)
    }

    override fun doDetach() {
        timer.stop()
        timer.onTick.remove(tickListener)
        this.removeAll()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    private val tickListener = object: EventListener<Event> {
        override fun onEvent(event: Event) {
           // Ticks are only expected while attached, because doDetach stops the timer and removes
           // this listener.
           if (this@CarsPart.isAttached) {
               spawnCar()
               this@CarsPart.restartTimer()
           } else {
               throw IllegalStateException("CarsPart is not attached")
           }
        }
    }

    override fun doPlay(play: Boolean) {
        if (!play) {
            timer.stop()
        } else {
            // Resuming re-arms the timer with a fresh random delay instead of continuing the old
            // countdown.
            this.restartTimer()
        }
    }

    private fun update() {
        updateLight()
    }

    private fun updateLight() {

    }

    companion object

}
