package app.airport

import app.random.RandomUtil
import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs

/**
 * The runway's air traffic. One plane at a time takes off or lands, from the left or the right;
 * the next comes 10 to 30 seconds after the last has gone. The planes stand in [rootLayer] under
 * [planesPart], as a [PlanePart] expects (its parent's parent is the planes part).
 */
class RunawayModel {
    val planesPart = PlanesPart()

    /**
     * The group the planes stand in; it draws into the planes part's container.
     */
    val rootLayer = LandscapePart()

    private val timer = DelayTimer(1000, 1)
    private var current: RunawayPlane? = null
    private var isRunning = false
    private var isPlay = false

    private val tickListener = EventListener<Event> {
        spawnFlight()
    }

    init {
        planesPart.add(rootLayer)
        timer.onTick.add(tickListener)
    }

    /**
     * A plane of the sprite tree's [symbolId] in [layer]; when the layer is attached, the plane
     * attaches at once and has its actor.
     */
    fun createPlane(layer: LandscapePart, symbolId: String): RunawayPlane {
        val part = PlanePart(symbolId)
        layer.add(part)
        return RunawayPlane(part)
    }

    fun start() {
        isRunning = true
        if (isPlay) restartTimer()
    }

    /**
     * Stops the traffic and takes every plane off the runway.
     */
    fun stop() {
        isRunning = false
        timer.stop()
        current = null
        for (part in ArrayList(rootLayer.children)) {
            rootLayer.remove(part)
            part.dispose()
        }
    }

    fun setPlay(play: Boolean) {
        isPlay = play
        if (!play) {
            timer.stop()
            return
        }
        if (isRunning && current == null) restartTimer()
    }

    private fun restartTimer() {
        timer.setDelay(RandomUtil.randomBetween(10000f, 30000f).toLong())
        timer.reset()
        timer.start()
    }

    private fun spawnFlight() {
        if (!isRunning || current != null || !rootLayer.isAttached) return
        val plane = createPlane(rootLayer, SYMBOL_ID)
        val part = plane.part
        // No dob means the sprite tree has no such plane: the traffic waits for the next turn.
        if (part.dob == null) {
            rootLayer.remove(part)
            part.dispose()
            restartTimer()
            return
        }
        val vectorScale = part.vectorScale
        val width = part.view.width.toFloat()
        val actor = plane.dob
        val toRight = Math.random() < 0.5
        val script: PlaneBehavior
        if (Math.random() < 0.5) {
            actor.vx = TAKEOFF_SPEED * vectorScale
            actor.worldY = 0f
            script = TakeoffScript(part).also {
                // Accelerates over the whole runway; the script puts the plane off-screen itself.
                it.setLeft(0f)
                it.setRight(width)
            }
        } else {
            actor.vx = LANDING_SPEED * vectorScale
            // Descends from the edge it comes in at and touches down about 40% of the width on.
            actor.worldX = if (toRight) 0f else width
            actor.worldY = -LANDING_HEIGHT * vectorScale
            actor.vy = LANDING_HEIGHT * vectorScale * abs(actor.vx) / (0.4f * width)
            script = PlaneLanding(part).also {
                it.setGroundY(0f)
                it.setLeft(0f)
                it.setRight(width)
            }
        }
        if (!toRight) {
            actor.vx = -actor.vx
            actor.isFlipX = true
        }
        script.onFinishCallback = Script.OnFinishCallback { onFlightFinish(plane, it) }
        plane.script = script
        current = plane
        plane.start()
    }

    private fun onFlightFinish(plane: RunawayPlane, script: Script) {
        // A cancelled flight was taken off by stop() or by detaching.
        if (script.isCancelled) return
        if (current === plane) current = null
        rootLayer.remove(plane.part)
        plane.part.dispose()
        if (isRunning && isPlay) restartTimer()
    }

    companion object {
        /**
         * The plane of the aircraft sprite tree that flies here.
         */
        const val SYMBOL_ID = "elParaguas"
        private const val TAKEOFF_SPEED = 50f
        private const val LANDING_SPEED = 300f
        private const val LANDING_HEIGHT = 150f
    }
}
