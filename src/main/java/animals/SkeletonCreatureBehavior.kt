/*
 * Drives a skeleton walking creature through a queued script of states, adding its own states
 * numbered from 1000 up (a turn and four idle gestures) on top of a base Spine behavior that
 * handles lower numbers. setState2 picks the animation and records how long its track will run,
 * and doTick later compares that stored length with the track's remaining time to get a 0 to 1
 * progress. That progress is eased and used to shape the force applied each tick. When a step's
 * animation completes, the tick returns the creature to the thinking state so the next queued
 * command can run.
 */
package animals

import app.common.App
import app.common.Orientation
import app.gl.Vector2
import app.util.EasingFunctions
import creature.WalkingCreatureActor
import kotlin.random.Random

class SkeletonCreatureBehavior(skelCreature: WalkingCreatureActor) : SpineCreatureBehavior(skelCreature) {
    private var startFrame = 0
    /**
     * Track time left when the current turn or stop animation began; divided into turnProgress to
     * get a 0 to 1 fraction.
     */
    private var turnRemaining = 0f
    private var turnProgress = 0f
    /**
     * All three scale values are 1f, so the speed and limit getters that return them return 1.
     */
    private val idleScale = 1f
    private val walkScale = 1f
    private val runScale = 1f

    companion object {
    }

    private val runSpeed3: Float
        get() = 500f

    private val turnSpeed3: Float
        get() = 4f

    private val spineProvider: Lazy<Random> = lazy { Random(App.randomSeed) }

    // States from 1000 up are handled here, lower ones by the base behavior
    override fun setState2(state: Int, arg: Int) {
        if (state < 1000) {
            super.setState2(state, arg)
            // When a run is stopped, the stop animation's length is captured so doTick state 7 can
            // ease the run speed down over it.
            if (state == STATE_STOP_WALK && moveMode == "run") {
                turnRemaining = checkNotNull(mainTrackEntry).getTrackRemainingTime()
                turnProgress = 0f
            }
            return
        }
        stateValue = state
        stateArg = arg
        when (state2) {
            1000 -> {
                // Restores the alpha that doStart set to 0, so the creature shows on its first
                // turn.
                spineObject.alpha = 1f
                setWalkMode()
                setMainAnimation("$moveMode/turn", false)
                // Read right after the animation is set, so it holds the turn's full length; e.g.
                // 1.2 s here and 0.3 s left later gives a progress of 0.9 s, a fraction of 0.75.
                turnRemaining = checkNotNull(mainTrackEntry).getTrackRemainingTime()
                turnProgress = 0f
            }

            1002 -> {
                setMainAnimation("idle/head_down", false)
            }

            1003 -> {
                setMainAnimation("idle/head_up", false)
            }

            1004 -> {
                setMainAnimation("idle/kicks", false)
            }

            1005 -> {
                setMainAnimation("idle/waving_mane", false)
            }

            7 -> {
                setMainAnimation("$moveMode/end", false, true)
                turnRemaining = checkNotNull(mainTrackEntry).getTrackRemainingTime()
                turnProgress = 0f
            }
        }
    }

    override fun doStart() {
        mirrorDirection = false
        // The creature is placed at navigation node 5; the node's second coordinate is depth, so
        // it goes to worldZ.
        val startNode = animationNavigation.getNode(5)
        val skelStartPoint = startNode.position
        // Tracks are cleared and alpha is set to 0 so nothing is visible until a state resets
        // alpha.
        spineObject.state.clearTracks()
        spineObject.alpha = 0f
        actor.worldX = skelStartPoint.x
        actor.worldZ = skelStartPoint.y
        speed = getWalkSpeed()
        // The queue is emptied and seeded with command 4 carrying startFrame before the base start
        // runs.
        pendingCommands.clear()
        pendingCommands.add(Pair(4, startFrame))
        super.doStart()
        updateDirection()
    }


    override fun doTick(dtMs: Long) {
        // State 7 goes to the custom code even though it is below 1000, because running stops need
        // their own slowdown.
        if (state2 < 1000 && state2 != 7) {
            super.doTick(dtMs)
            return
        }
        // Milliseconds to seconds, e.g. 16 ms becomes 0.016.
        val dt = dtMs * 0.001f
        when (state2) {
            7 -> {
                if (moveMode == "run") {
                    turnProgress = turnRemaining - checkNotNull(mainTrackEntry).getTrackRemainingTime()
                    val runningSpeed = EasingFunctions.easeInOut(turnProgress / turnRemaining)
                    val sign = if (direction == 2) 1f else -1f
                    // Full run speed is kept while eased progress is under 0.7, then dropped to 0,
                    // giving a hard stop near the end of the animation.
                    var speed = if (runningSpeed < 0.7f) runSpeed * 1f else 0f
                    var dragK = if (speed > 0f) minDistance else turnSpeed3
                    speed *= sign    // change speed direction
                    applyForce(Vector2(speed, 0f), dragK, dt)
                    val entry = mainTrackEntry
                    if (entry != null && entry.isComplete()) {
                        setState2(STATE_THINKING)
                    }
                } else {
                    super.doTick(dtMs)
                }
            }

            1000 -> {
                turnProgress = turnRemaining - checkNotNull(mainTrackEntry).getTrackRemainingTime()
                // Direction 2 gives a positive sign; every other value mirrors the force.
                val sign = if (direction == 2) 1f else -1f
                val turnSpeed = 4f
                var remainder = turnProgress / turnRemaining
                val eased = EasingFunctions.easeInOut(remainder)
                // swing the force vector around while the turn animation plays
                val force = (Vector2(speed * sign, 0f)
                    .rotated(180f * eased * sign)
                    .times(Vector2(0.8f, 0.1f)))
                applyForce(force, turnSpeed, dt)
                val entry = mainTrackEntry
                if (entry != null && entry.isComplete()) {
                    // The new direction is applied only once the turn animation has completed, so
                    // the sprite flips at the end of the turn.
                    direction = Orientation.toRotation(direction)
                    updateDirection()
                    setState2(STATE_THINKING)
                }
            }

            1002, 1003, 1004, 1005 -> {
                val sign = if (direction == 2) 1f else -1f
                val turnSpeed = 4f
                // The idle gestures apply a zero vector, so no forward push is given while a
                // gesture plays.
                val speed = (Vector2(sign * 0f, 0f))
                applyForce(speed, turnSpeed, dt)
                val entry = mainTrackEntry
                if (entry != null && entry.isComplete()) {
                    setState2(STATE_THINKING)
                }
            }
        }
    }

    override fun getWalkSpeed(): Float =
        120f

    override fun getWalkTurnSpeed(): Float =
        runScale

    override fun getRunTurnSpeed(): Float =
        walkScale

    override fun getMinDistance(): Float =
        turnSpeed3

    override fun getScaleLimit(): Float =
        idleScale

    override fun getRunSpeed(): Float =
        runSpeed3

    /**
     * Appends a fixed script of (state, argument) pairs without clearing the queue first; the
     * entries at 1000 and above run in this class, and the rest go to the base behavior.
     */
    override fun fillPendingCommands() {
        pendingCommands.add(Pair(1, 0))
        pendingCommands.add(Pair(7, 0))
        pendingCommands.add(Pair(1002, 0))
        pendingCommands.add(Pair(1003, 0))
        pendingCommands.add(Pair(1004, 0))
        pendingCommands.add(Pair(1005, 0))
        pendingCommands.add(Pair(6, 0))
        pendingCommands.add(Pair(1, 1))
        pendingCommands.add(Pair(1000, 0))
        pendingCommands.add(Pair(9, 0))
        pendingCommands.add(Pair(6, 0))
        pendingCommands.add(Pair(1, 0))
        pendingCommands.add(Pair(7, 0))
        pendingCommands.add(Pair(8, 0))
        pendingCommands.add(Pair(6, 0))
        pendingCommands.add(Pair(1000, 0))
    }

    /**
     * Blend times in seconds for the listed animation changes; any other pair uses the base value.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.2f
        }

        if (cur == "walk/default" && next == "walk/end") {
            return 0.1f
        }

        if (cur == "walk/default" && next == "idle/kicks") {
            return 0.2f
        }

        if (cur == "walk/default" && next == "idle/waving_mane") {
            return 0.2f
        }

        if (cur == "run/default" && next == "run/turn") {
            return 0.5f
        }

        return super.getMixDuration(cur, next)
    }
}
