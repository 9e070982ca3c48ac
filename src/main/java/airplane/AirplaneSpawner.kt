/*
 * Spawns planes into the landscape at random intervals and tracks them until they are disposed.
 * doInit must build the timer before doAttach schedules the first delay. Each finished delay
 * spawns a plane and schedules the next one. Each plane subscribes onPlaneDisposed, so disposing
 * it removes it from the list. doDetach cancels the timer and disposes every tracked plane. A
 * "spawnAirplane" special event spawns a plane at once without touching the timer.
 */
package airplane

import app.common.FloatRange
import app.common.Log2
import app.random.RandomUtil
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript
import app.landscape.stage.LandscapeStage
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart

class AirplaneSpawner : LandscapePart() {
    /**
     * A new delay is drawn from this range for every cycle.
     */
    private var delayRange: FloatRange = defaultDelayRange
    @JvmField
    var heightRange: FloatRange = FloatRange(500f, 850f)
    @JvmField
    var distanceRange: FloatRange = FloatRange(400f, 2500f)
    /**
     * Passed to the plane as baseScale. With distance 2000 and identityScale 0.5, the scale is
     * 1000 / 2000 * 0.5 = 0.25.
     */
    @JvmField
    var scaleDistance: Float = 1000f
    @JvmField
    var identityScale: Float = 0.5f
    @JvmField
    var planeColor: Int = 0xC0AC89
    /**
     * Assigned in doInit, so any hook that runs before it would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var delayScript: TimerScript
    private val planes = ArrayList<AirplaneActor>()
    private var currentAirplane: AirplaneActor? = null

    private val onDelayFinished = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(event: Script.ScriptEvent?) {
            // Skips a finished run that has been cancelled, so a cancel neither spawns a plane nor
            // reschedules.
            if (delayScript.isCancelled) return
            spawnPlane()
            scheduleDelay()
        }
    }

    private val onPlaneDisposed = object : EventListener<ActorEvent> {
        override fun onEvent(event: ActorEvent?) {
            val actor = (event as ActorEvent).actor as LandscapeActor

            // Unsubscribes first, so the listener is dropped even when the plane is not in the
            // list.
            actor.onDisposed.remove(this);
            val i = planes.indexOf(actor)
            if (i == -1) {
                Log2.log("plane not found");
                return
            }

            planes.removeAt(i)
        }
    }

    override fun doAttach() {
        scheduleDelay()
    }

    override fun doDetach() {
        val script = delayScript
        if (script.isRunning) {
            script.cancel()
        }
        // Disposing a plane removes it from the list
        val n = planes.size
        for (i in 0 until n) {
            planes[planes.size - 1].dispose()
        }
    }

    override fun doInit() {
        delayScript = TimerScript(1000)
        delayScript.ticker = context.ticker
        delayScript.onFinishSignal.add(onDelayFinished)
        delayScript.isPlay = true
    }

    override fun doDispose() {
        delayScript.onFinishSignal.remove(onDelayFinished)
    }

    override fun doSpecialEvent(eventName: String): Boolean {
        if (eventName == "spawnAirplane") {
            spawnPlane()
            return true
        }
        return false
    }

    private fun scheduleDelay() {
        // Cancels any running delay so the script can restart with the new duration.
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        val delay = RandomUtil.randomLong(delayRange)
        delayScript.duration = delay
        delayScript.start()
    }

    fun spawnPlane() {
        val y = RandomUtil.randomInRange(heightRange) * vectorScale
        // Throws IllegalStateException if the aircraft sprite tree is not loaded.
        val spriteTree = checkNotNull(LandscapeStage.stage.landscapeTextures.aircraftsTask.spriteTree)
        val airplaneDob = spriteTree.findDob("AirplaneMc")
        val airplaneMc = airplaneDob as DisplayContainer
        val airplane = AirplaneActor(view, airplaneMc)
        airplane.color = planeColor
        airplane.setBaseScale(scaleDistance)
        airplane.setIdentityScale(identityScale)
        airplane.distance = RandomUtil.randomInRange(distanceRange)
        airplane.setScale(airplane.getBaseScale() / airplane.distance * airplane.getIdentityScale())
        airplane.autoSizeAndHitArea()
        // Replaces the actor's default speed of 0.05 with one scaled by vectorScale.
        airplane.setSpeed(vectorScale * 0.07f)
        airplane.setBankLimit(0.1308997f)
        airplane.rotation = 0f
        // 30% of planes get a tilt of up to ±5 degrees, converted to radians.
        if (RandomSource.nextDouble() < 0.3) {
            airplane.rotation = (RandomUtil.randomBetween(-5f, 5f) * Math.PI / 180f).toFloat()
        }

        airplane.direction = if (RandomSource.nextDouble() < 0.5) 1 else 2
        // Direction 2 starts half a width past the left edge and flies right. Direction 1 starts
        // past the right edge and flies left.
        airplane.worldX = if ((airplane.direction == 2)) -airplane.width / 2 else view.width + airplane.width / 2
        airplane.worldY = y


        val layer = container
        // The plane's distance serves as its depth, so it sorts among other landscape children by
        // distance.
        landscape.addChildByDepth(layer, airplane, airplane.distance)
        currentAirplane = airplane
        airplane.onDisposed.add(onPlaneDisposed);
        planes.add(airplane)
    }

    companion object {
        private val defaultDelayRange: FloatRange = FloatRange(5000f, 480000f)
    }
}
