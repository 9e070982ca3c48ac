/*
 * Drives a walking creature that wanders between navigation points 20, 25 and 26, pecking for a
 * while at each and hiding at point 20 when sent home. States below 1000 go to the base behavior,
 * while 1000 (peck), 1001 (run) and 1002 (home, hidden) are handled here in setState2 and doTick.
 * Each public action clears pendingCommands, adds (state, argument) pairs and then sets
 * STATE_THINKING; when the landscape is not idle, fillPendingCommands adds a peck-and-move plan. A
 * tap released near the creature and the peckTimer countdown both turn it to face a side.
 */
package animals

import app.common.App
import app.gl.Vec3 as Force
import app.util.FloatMath
import kotlin.random.Random
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.PixiEvent
import creature.WalkingCreatureActor

class DogPeckScript(skelCreature: WalkingCreatureActor) : SpineCreatureBehavior(skelCreature) {
    /**
     * Seeded from the clock on first use; some calls below use the default Random instead.
     */
    private val random: Random by lazy {
        Random(App.currentTimeMillis())
    }

    /**
     * Navigation point ids where pecking happens; the same three values as the rest-point
     * constants in the companion.
     */
    private val targetIds = listOf(20, 25, 26)

    private var startTarget = 0
    /**
     * Countdown in milliseconds, reduced in doTick whatever the state; when it reaches zero or
     * below, the creature faces a random side.
     */
    private var peckTimer = 0

    private val scale = 1f
    private val walkScale = 1f
    private val idleScale = 1f
    private val walkSpeed = 35f
    private val runSpeed2 = 300f

    private val peckSpeed = 4f

    /**
     * Only a release that no other handler has halted counts; the tap is moved into the parent's
     * local space and, if it lands within 40 units, the creature turns toward it.
     */
    private fun onStageMotion(event: PixiEvent?) {
        event as PixiEvent
        event.bubbles = true

        if (event.isReleaseEvent() && !event.isPropagationHalted()) {
            val point = PointF2(event.getX(), event.getY())
            // Converts in place, so point now holds local coordinates comparable to actor.x and
            // actor.y.
            actor.requireParent().globalToLocal(point, point)
            val dist = FloatMath.instance.distance(point.x, point.y, actor.x, actor.y)
            if (dist < 40) {
                // A tap to the right of the creature picks pose 27 and anything else picks 28.
                val anim = if (point.x > actor.x) standUpIdle else standDownIdle
                queueAnimation(anim)
            }
        }
    }

    private fun faceRandomDirection() {
        val anim = listOf(standUpIdle, standDownIdle).random()
        queueAnimation(anim)
    }

    /**
     * Replaces any queued plan with a run (1001) followed by command 10 carrying animId; startWalk
     * passes a navigation point id through the same path.
     */
    private fun queueAnimation(animId: Int) {
        pendingCommands.clear()
        pendingCommands.add(Pair(1001, 0)) // RUN
        pendingCommands.add(Pair(10, animId))
        setState2(STATE_THINKING)
    }

    override fun onStep(step: Int) {
        moveMode = "walk"
        speed = this.walkSpeed
    }

    /**
     * States below 1000 go to the base class first; for the two move states in walk mode the speed
     * then depends on the distance to point 25, e.g. 250 away gives 35 * 3 = 105 and 150 away
     * gives 35.
     */
    override fun setState2(state: Int, arg: Int) {
        if (state < 1000) {
            super.setState2(state, arg)
            when (state) {
                STATE_MOVE, STATE_MOVE_RANDOM_OFFSET -> {
                    if (moveMode == "walk") {
                        val pos = navigation.getPoint(topTargetRest).position
                        val dist = getRelativePosition().minus(pos).length()
                        // distant ones move faster
                        speed = if (dist > 200) this.walkSpeed * 3 else this.walkSpeed
                    }
                }
            }
        } else {
            // States 1000 and above bypass the base class entirely, so only the value and argument
            // are recorded before the cases below.
            setStateValue(state)
            stateArg = arg
            when (state2) {
                1000 -> {
                    // peck
                    spineObject.alpha = 1f
                    // The peck length in milliseconds, counted down in doTick.
                    stateTimer = arg.toLong()
                    playBaseAnimation("peck/default", true)
                }
                1001 -> {
                    // run
                    spineObject.alpha = 1f
                    moveMode = "run"
                    // Gives a speed between 231 and 300, since nextInt(70) returns 0 to 69.
                    speed = getRunSpeed() - random.nextInt(70)
                }
                // The creature stays in this state until a later call queues new commands.
                1002 -> spineObject.alpha = 0f // home: hidden until sent out
            }
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Detaches the stage listener that doStart attached.
        landscapeView.landscape.requireStage().onMotion.remove(::onStageMotion)
    }

    override fun doStart() {
        mirrorDirection = true
        randomOffset = 40f

        // start somewhere between the start and the bottom target
        val target0 =
            navigation.getPoint(startTargetRest).position.lerp(
                navigation.getPoint(bottomTargetRest).position, random.nextFloat()
            )
        // Clears tracks, skin and pose so the creature starts from its setup pose.
        spineObject.state.clearTracks()
        spineObject.skeleton.skin = ""
        spineObject.skeleton.setToSetupPose()
        spineObject.alpha = 0f // hidden until a peck or run state shows it
        // The navigation point's 2D y maps to world depth Z; originOffset shifts both axes.
        actor.worldX = target0.x + originOffset.x
        actor.worldZ = target0.y + originOffset.y
        speed = this.walkSpeed
        // Picks direction 1 or 2 at random.
        direction = if (!random.nextBoolean()) 2 else 1
        pendingCommands.clear()
        // Command 4 with startTarget, which is 0 here, starts the queue before the base start
        // runs.
        pendingCommands.add(Pair(4, startTarget))
        super.doStart()
        updateDirection()

        landscapeView.landscape.requireStage().onMotion.add(::onStageMotion)
    }

    /**
     * The peck timer runs before the state dispatch so it counts down in every state, including
     * the base-class ones.
     */
    override fun doTick(elapsed: Long) {
        if (peckTimer > 0) {
            peckTimer -= elapsed.toInt()
            if (peckTimer <= 0) faceRandomDirection()
        }
        if (state2 < 1000) {
            super.doTick(elapsed)
            return
        }
        val dt = elapsed * 0.001f
        when (state2) {
            1000 -> {
                // Integrates a zero force while pecking, with peckSpeed as the minimum distance.
                integrateForce(Force(0f), getMinDistance(), dt)
                // At most 50 ms is removed per tick, so a 200 ms tick shortens a 3000 ms peck only
                // to 2950.
                stateTimer -= minOf(50L, elapsed)
                if (stateTimer <= 0) {
                    // jump out of peck
                    setState2(STATE_THINKING)
                }
            }
            1001 -> {
                // Running lasts a single tick here; the run mode and speed set in setState2 stay
                // in place after returning to thinking.
                setState2(STATE_THINKING)
            }
        }
    }

    override fun getMinDistance(): Float {
        return peckSpeed
    }

    /**
     * When the landscape is idle, only a wait of 3000 to 5999 is added. Otherwise, at a peck
     * point, there is an optional peck of 1000 to 2999, then one or two wait-and-peck pairs with
     * pecks of 5000 to 8999. A move to one of the other two rest points follows.
     */
    override fun fillPendingCommands() {
        val isGoalAchieved = landscapeView.landscape.context.state.isIdle()
        if (isGoalAchieved) {
            pendingCommands.add(Pair(2, Random.nextInt(3000, 6000)))
        } else {
            // Integer.MAX_VALUE marks a position with no nearest point, and in that case no move
            // command is added below.
            val currentTarget = navigation.findNearestPointId(getRelativePosition())

            // at one of the targets, wait and peck a few times
            if (targetIds.contains(currentTarget)) {
                if (random.nextBoolean()) {
                    // sometimes peck immediately
                    pendingCommands.add(Pair(1000, Random.nextInt(1000, 3000)))
                }
                val numChain = random.nextInt(1, 3)
                for (i in 0 until numChain) {
                    pendingCommands.add(Pair(2, Random.nextInt(3000, 6000)))
                    pendingCommands.add(Pair(1000, Random.nextInt(5000, 9000)))
                }
            }

            // then add target command
            if (currentTarget != Integer.MAX_VALUE) {
                when (currentTarget) {
                    startTargetRest -> pendingCommands.add(Pair(10, listOf(topTargetRest, bottomTargetRest).random()))
                    topTargetRest -> pendingCommands.add(Pair(10, listOf(startTargetRest, bottomTargetRest).random()))
                    else -> pendingCommands.add(Pair(10, listOf(startTargetRest, topTargetRest).random()))
                }
            }
        }
    }

    /**
     * Drops any pending peck countdown and plan, then walks to a random peck point in walk mode.
     */
    fun resetToWalk() {
        peckTimer = 0
        moveMode = "walk"
        speed = this.walkSpeed
        pendingCommands.clear()

        pendingCommands.add(Pair(10, targetIds.random()))
        setState2(STATE_THINKING)
    }

    /**
     * True only near one of the three peck points and while not running.
     */
    fun canPeck(): Boolean {
        val currentTarget = navigation.findNearestPointId(getRelativePosition())
        return targetIds.contains(currentTarget) && !isRunning()
    }

    override fun getWalkSpeed(): Float {
        return this.walkSpeed
    }

    /**
     * The turn speeds return idleScale and walkScale, both 1.
     */
    override fun getWalkTurnSpeed(): Float {
        return this.idleScale
    }

    override fun getRunTurnSpeed(): Float {
        return this.walkScale
    }

    fun startWalk() {
        queueAnimation(startTargetRest)
    }

    override fun getRunSpeed(): Float {
        return this.runSpeed2
    }

    override fun getScaleLimit(): Float {
        return this.scale
    }

    /**
     * Blends peck and idle for 1 second in either direction; other pairs use the base durations.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return when {
            cur == "peck/default" && next == "idle/default" -> 1f
            cur == "idle/default" && next == "peck/default" -> 1f
            else -> super.getMixDuration(cur, next)
        }
    }

    // VillageChickens' day: home is the start point, where the chicken stays hidden until sent out.
    fun isAtHome(): Boolean = state2 == 1002

    /**
     * Any state other than 1002 counts as outside, including the walk to point 20 before hiding.
     */
    fun isOutside(): Boolean = !isAtHome()

    /**
     * After command 4 with the given delay, the queue is empty, so fillPendingCommands supplies
     * the walk-and-peck plan.
     */
    fun goOut(delay: Int) {
        pendingCommands.clear()
        pendingCommands.add(Pair(4, delay)) // DELAY, then the usual walk and peck
        setState2(STATE_THINKING)
    }

    /**
     * Walks to point 20 and then enters 1002, which sets alpha to 0.
     */
    fun goHome() {
        pendingCommands.clear()
        pendingCommands.add(Pair(10, startTargetRest))
        pendingCommands.add(Pair(1002, 0))
        setState2(STATE_THINKING)
    }

    /**
     * A call made while a countdown is running is ignored, so repeated calls do not push the turn
     * further away.
     */
    fun setPeckTimer(timer: Int) {
        if (peckTimer <= 0) {
            peckTimer = timer
        }
    }

    companion object {
        private const val standUpIdle = 27
        private const val standDownIdle = 28
        private const val startTargetRest = 20
        private const val topTargetRest = 25
        private const val bottomTargetRest = 26
    }
}
