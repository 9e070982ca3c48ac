/*
 * Drives a cat's wandering, switching between walking under a WalkBehavior subscript and sitting.
 * Random timers decide when to sit, how long to sit and when to change speed. Start listens for
 * control points and begins walking, and finish stops listening. The owner sets left and right,
 * and the script finishes once the cat passes the bound it heads toward. Timers use -1 to mean
 * off.
 */
package yo.lib.gl.town.cat

import app.common.FloatRange
import app.common.Orientation
import app.random.RandomUtil
import kotlin.random.Random
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.creature.CreatureBehavior
import yo.lib.gl.creature.WalkBehavior

class CatBrowseScript(cat: Cat) : CreatureBehavior(cat) {
    @JvmField
    var left = 0f
    @JvmField
    var right = 0f
    private var sitPending = false
    private var state = 0
    private var walkScript: WalkBehavior? = null
    private var sitRequestTimer = -1f
    private var sitTimer = -1f
    private var speedChangeTimer = -1f
    /**
     * Picks one of the two sit armatures with even odds and sits for a sampled 500 to 15000 time
     * units.
     */
    private fun enterSit() {
        state = SIT
        creature.body.setAnimationName("default")
        creature.body.selectArmature(if (Random.nextFloat() < 0.5) CatBody.Companion.SITUP else CatBody.Companion.SITDOWN)
        sitTimer = SIT_TIME_RANGE.sample()
    }

    /**
     * Each walk gets a fresh WalkBehavior, kept so that a later sit can cancel it, and both walk
     * timers are reset.
     */
    private fun enterWalk() {
        state = WALK
        val walkScript = WalkBehavior(creature)
        this.walkScript = walkScript
        creature.targetSpeed = creature.preferredSpeed
        sitRequestTimer = SIT_REQUEST_TIME_RANGE.sample()
        speedChangeTimer = SPEED_CHANGE_TIME_RANGE.sample()
        runSubScript(walkScript)
    }

    private fun randomiseTargetSpeed() {
        val range = Cat.Companion.SPEED_RANGE
        val changeStep = (range.end - range.start) / 8
        // Below the regular speed the cat tends to speed up, above it to slow down
        val speed0 = creature.speed
        // The below-regular test is compared with a coin flip, so the step goes down or up with
        // even odds in either case.
        val direction = if (speed0 - creature.vectorScale * Cat.REGULAR_SPEED < 0 == (Random.nextFloat() < 0.5f)) -1 else 1
        val change = creature.vectorScale * changeStep * direction
        var newSpeed = creature.speed + change

        // Clamped to the scaled range. With vectorScale 1, a speed of 0.115 plus the 0.0125 step
        // gives 0.1275, which becomes 0.12.
        newSpeed = Math.min(range.end * creature.vectorScale, Math.max(range.start * creature.vectorScale,
                newSpeed))
        creature.targetSpeed = newSpeed
    }

    override fun doFinish() {
        if (state == WALK) {
            state = IDLE
        }
        creature.onControlPoint.removeListener(onControlPoint)
    }

    override fun doStart() {
        creature.onControlPoint.addListener(onControlPoint)
        enterWalk()
    }

    override fun doTick(time: Long) {
        if (state == WALK) {
            // When the sit request fires, the current speed is saved as preferred and the cat
            // slows toward the scaled stop speed. The sit itself waits for a later tick on which
            // targetSpeed reads NaN.
            if (sitRequestTimer != -1f) {
                sitRequestTimer -= time.toFloat()
                if (sitRequestTimer < 0) {
                    sitRequestTimer = -1f
                    sitPending = true
                    creature.preferredSpeed = creature.speed
                    creature.targetSpeed = creature.vectorScale * CatBrowseScript.Companion.STOP_SPEED
                }
            } else if (sitPending && java.lang.Float.isNaN(creature.targetSpeed)) {
                checkNotNull(walkScript).cancel()
                sitPending = false
                enterSit()
            }
            // Speed changes pause while a sit is pending, so they do not override the slowdown.
            if (!sitPending) {
                speedChangeTimer -= time.toFloat()
                if (speedChangeTimer < 0) {
                    randomiseTargetSpeed()
                    speedChangeTimer = RandomUtil.randomInRange(CatBrowseScript.Companion.SPEED_CHANGE_TIME_RANGE)
                }
            }
        } else if (state == SIT) {
            if (sitTimer != -1f) {
                sitTimer -= time.toFloat()
                if (sitTimer < 0) {
                    sitTimer = -1f
                    // After a sit, 10% of the time the cat turns around and sits again, 0.9 × 0.2
                    // = 18% of the time it switches sit pose, and the other 72% of the time it
                    // walks on.
                    if (Random.nextFloat() < 0.1f) {
                        creature.direction = Orientation.toRotation(creature.direction)
                        sitTimer = CatBrowseScript.Companion.SIT_TIME_RANGE.sample()
                    } else if (Random.nextFloat() < 0.2f) {
                        creature.body.selectArmature(if (creature.body.currentArmature?.name == CatBody.Companion.SITDOWN) CatBody.Companion.SITUP else CatBody.Companion.SITDOWN)
                        sitTimer = CatBrowseScript.Companion.SIT_TIME_RANGE.sample()
                    } else {
                        enterWalk()
                    }
                }
            }
        }
    }

    /**
     * A tap ends a sit and sets the current, target and preferred speed to the top of SPEED_RANGE,
     * which is 0.12 times vectorScale.
     */
    fun tapped() {
        if (state == SIT) {
            enterWalk()
        }
        val speed = Cat.Companion.SPEED_RANGE.end * creature.vectorScale
        creature.preferredSpeed = speed
        creature.targetSpeed = speed
        creature.speed = speed
    }

    private val onControlPoint = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val creature = creature
            val directionX: Float = creature.directionSign.toFloat()
            // Only the bound ahead of the cat, in its direction of travel, counts.
            if (directionX > 0 && creature.worldX > right || directionX < 0 && creature.worldX < left) {
                exited()
            }
        }
    }

    private fun exited() {
        finish()
    }

    companion object {
        private val SPEED_CHANGE_TIME_RANGE: FloatRange = FloatRange(1000f, 15 * 1000f)
        private val SIT_REQUEST_TIME_RANGE: FloatRange = FloatRange(1000f, 60 * 1000f)
        private val SIT_TIME_RANGE: FloatRange = FloatRange(500f, 15 * 1000f)
        private const val IDLE = 0
        private const val WALK = 1
        private const val SIT = 2
        private const val STOP_SPEED = 0.02f
    }
}
