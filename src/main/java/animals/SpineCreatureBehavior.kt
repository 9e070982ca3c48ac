/*
 * Moves a Spine-animated creature along a navigation graph with a small state machine. doStart
 * checks for a turn clip and enters THINKING. THINKING takes the next (state, arg) command from
 * pendingCommands, which subclasses refill through fillPendingCommands, and runs it through
 * setState2 and setState. Each doTick advances the active state and returns to THINKING when it
 * ends: moves push the actor toward a node until it reaches or passes it, idle and delay count
 * down, and start or stop walk wait for their clip to finish. Clips on track 0 and on extra tracks
 * are cached by name, and steering is done in the landscape projector's iso space.
 */
package animals

import app.common.Log2
import app.common.Orientation
import app.gl.Vector2
import app.gl.Vec3
import app.nav.NavGraph
import app.util.EasingFunctions
import creature.WalkingCreatureActor
import kotlin.math.exp
import kotlin.random.Random
import yo.lib.mp.gl.skeleton.spine.SpineBodyController
import rs.lib.mp.gl.actor.DragScript
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Subclasses supply the walk speed, scale limit and command queue. Construction throws if the
 * landscape is not a SummerLandscape, if it has no navGraph, or if the actor's content is not a
 * SpineObject.
 */
abstract class SpineCreatureBehavior(skeletonCreature: WalkingCreatureActor) : DragScript(skeletonCreature) {
    /**
     * Added to the vertical force on the next integrateForce call and then reset to zero, so it
     * acts for a single tick.
     */
    private var jumpHeight: Float = 0.toFloat()
    protected var mainTrackEntry: SpineTrackEntry? = null
    /**
     * Holds the arg of the last setState call: milliseconds for IDLE and DELAY, a navigation node
     * index for the move states.
     */
    protected var stateArg: Int = 0
    /**
     * Only runMoveCommand assigns this, and doTick's move branch reads its second value as the
     * target node. A move state entered before any command has run would throw on access.
     */
    protected lateinit var currentCmd: Pair<Int, Int>
    /**
     * Counts down in milliseconds; doTick subtracts at most 50 per tick.
     */
    protected var stateTimer: Long = 0
    /**
     * Radius of the random displacement that STATE_MOVE_RANDOM_OFFSET adds to the target node;
     * zero gives no displacement.
     */
    protected var randomOffset: Float = 0.toFloat()
    protected var debug = false
    /**
     * Set once in doStart from whether a "walk/turn" clip exists.
     */
    private var hasTurnAnimation = false
    /**
     * 2 when the move target lies at a positive iso x from the actor, otherwise 1.
     */
    protected var direction: Int = 1
    var state = STATE_THINKING
        protected set
    protected val landscapeView: LandscapeView = skeletonCreature.landscapeView
    /**
     * Attachment targets are looked up by name among this container's children.
     */
    protected val container: DisplayContainer = (landscapeView.landscape as SummerLandscape).view.container

    protected val spineObject: SpineObject = actor.content as SpineObject

    protected val navigation: NavGraph = landscapeView.landscape.navGraph ?: throw IllegalStateException("Required value was null.")
    protected var mainAnimationName = ""

    /**
     * A FIFO of (state, arg) pairs; runMoveCommand consumes it from the front.
     */
    protected var pendingCommands: MutableList<Pair<Int, Int>> = ArrayList()
    /**
     * applyMoveState stores the actor's position here at the start of each move, and doTick uses
     * it as the start point of the move segment.
     */
    @JvmField protected var velocity = Vector2(0f)
    protected open val speedScale = 1f
    protected open var moveMode = "walk"

    /**
     * Added to the target node's position. STATE_MOVE resets it to zero and
     * STATE_MOVE_RANDOM_OFFSET randomizes it.
     */
    private var moveOffset = Vector2(0f)

    /**
     * Keyed by the name of the actor to attach, so a second registration under the same name
     * replaces the first.
     */
    private val attachments = HashMap<String, Attachment>()

    protected var mirrorDirection = true

    /**
     * Subtracted from world X/Z to get the positions used for steering, and added back when the
     * result is written to the actor.
     */
    protected var originOffset = Vector2(0f)

    /**
     * Velocity-like accumulator: x and z are horizontal and damped each tick, y is vertical.
     */
    protected var forceVector = Vec3(0f)

    protected open var speed = 100f
    protected open val turnSpeed = 100f

    protected open fun getRunSpeed(): Float = 200f

    protected open val scaleFactor = 50f

    protected open fun getRunTurnSpeed(): Float = 35f

    protected open fun getWalkTurnSpeed(): Float = 20f

    protected abstract fun getWalkSpeed(): Float

    protected abstract fun getScaleLimit(): Float

    /**
     * integrateForce uses this value as the horizontal damping rate.
     */
    protected open fun getMinDistance(): Float = 2f

    // The behaviours override the speeds as Java-style getters; the base reads them under these names.
    protected val runSpeed: Float
        @JvmName("runSpeedValue") get() = getRunSpeed()
    private val runTurnSpeed: Float
        @JvmName("runTurnSpeedValue") get() = getRunTurnSpeed()
    private val walkTurnSpeed: Float
        @JvmName("walkTurnSpeedValue") get() = getWalkTurnSpeed()
    private val walkSpeed: Float
        @JvmName("walkSpeedValue") get() = getWalkSpeed()
    private val speedScaleLimit: Float
        @JvmName("speedScaleLimitValue") get() = getScaleLimit()
    protected val minDistance: Float
        @JvmName("minDistanceValue") get() = getMinDistance()
    private val currentSpeed: Float
        @JvmName("currentSpeedValue") get() = getCurrentSpeed()

    /**
     * entry currently played on each additional track
     */
    private val trackEntries = arrayOfNulls<SpineTrackEntry>(3)

    /**
     * animation name currently played on each track
     */
    private val trackAnimations = arrayOf("", "", "")

    /**
     * obj stays null until syncAttachments finds the named actor and attaches its skeleton; after
     * that the entry is skipped.
     */
    data class Attachment(val slot: String, val bone: String, val scale: Float, val angBias: Float, val x: Float, val y: Float, var obj: SpineObject?)

    /**
     * Returns the elapsed fraction of the track 0 entry, or 0 when nothing plays there. For
     * example, 0.5 s played and 1.5 s remaining gives 0.25.
     */
    fun getTrackProgress(): Float {
        val entry = spineObject.state.getCurrent(0) ?: return 0f
        val trackTime = entry.getTrackTime()
        return trackTime / (trackTime + entry.getTrackRemainingTime())
    }

    /**
     * Tries clips in order: moveMode/default, then walk_normal or walk_flip depending on
     * direction, then the bare moveMode name. Only the first and third apply the direction to the
     * actor, since the middle pair already encodes it in the clip.
     */
    private fun applyWalkState() {
        runBaseAnimation(moveMode + "/default")
        if (mainTrackEntry?.isNull == false) {
            updateDirection()
        }

        // a null entry means the animation was not found
        if (mainTrackEntry?.isNull != false) {
            runBaseAnimation(if (direction == 1) "walk_normal" else "walk_flip")
        }

        if (mainTrackEntry?.isNull != false) {
            runBaseAnimation(moveMode)
            if (mainTrackEntry?.isNull == false) {
                updateDirection()
            }
        }

        if (mainTrackEntry?.isNull != false) {
            Log2.warning("ScriptSpineObjects.setState() Can't find animation for walk (" + "actor=" + actor.name + " moveMode=" + moveMode + ")")
        }
    }

     /**
      * i is the state that was active before THINKING. If the queue is still empty after
      * refilling, nothing runs and the state stays THINKING, which doTick has no branch for.
      */
     protected fun runMoveCommand(i: Int) {
        if (pendingCommands.isEmpty()) {
            fillPendingCommands()
            if (pendingCommands.isEmpty()) return
        }

        currentCmd = pendingCommands[0]
        pendingCommands.removeFirst()

        setCommand(currentCmd, i)
    }

    /**
     * Storing a2 first means the next setState call sees a2 as its previous state. For example,
     * after a MOVE ends, the next command runs with MOVE as its previous state rather than
     * THINKING.
     */
    open fun setCommand(cmd: Pair<Int, Int>, a2: Int) {
        state = a2
        setState2(cmd.first, cmd.second)
    }

    /**
     * Called only when the queue is empty. If it adds nothing, runMoveCommand returns without
     * changing state.
     */
    abstract fun fillPendingCommands()

    /**
     * force restarts the clip even when it is already set. Track i maps to spine track i+1 because track 0
     * holds the base animation. An unfinished or looping entry with the same name is reused.
     */
    protected open fun setTrackAnimation(i: Int, name: String, loop: Boolean, force: Boolean): SpineTrackEntry {
        if (name == trackAnimations[i] && !force) {
            val current = trackEntries[i]
            if ((current != null && !current.isComplete()) || loop) {
                return trackEntries[i] ?: throw IllegalStateException("Required value was null.")
            }
        }
        val entry: SpineTrackEntry
        // An empty track first gets an empty animation and then has the clip queued, so the clip
        // mixes in from empty instead of cutting in.
        if (trackAnimations[i] == "") {
            spineObject.state.setEmptyAnimation(i + 1, 0f)
            entry = spineObject.state.addAnimation(i + 1, name, loop, 0f)
        } else {
            entry = spineObject.state.setAnimation(i + 1, name, loop)
        }
        if (!entry.isNull) {
            // The mix is computed from the old name before trackAnimations[i] is overwritten; the
            // old name is "" when the track was clear.
            val mixDuration = getMixDuration(trackAnimations[i], name)
            entry.setMixDuration(mixDuration)
            entry.setTimeScale(speedScale)
            if (debug) {
                Log2.debug("===  " + actor.name + ": tr" + (i + 1) + ": \"" + trackAnimations[i] + "\" > \"" + name + "\" mix=" + mixDuration)
            }
                    trackAnimations[i] = name
        } else {
            // Clearing the name means the next request for the same clip is not treated as already
            // playing.
            trackAnimations[i] = ""
            if (debug) {
                Log2.warning("===" + actor.name + ": No such animation \"" + name + "\" track:" + (i + 1))
            }
        }
        trackEntries[i] = entry

        return entry
    }

    /**
     * Returns the current entry if the same name is requested, force is off and that entry has not
     * completed. A looping clip is not reused on the loop flag alone, unlike setTrackAnimation.
     * Returns null when the clip is missing, clearing the cached name so the next call tries
     * again.
     */
    open protected fun runBaseAnimation(name: String, loop: Boolean = true, force: Boolean = false): SpineTrackEntry? {
        if (name == mainAnimationName && !force) {
            val current = mainTrackEntry
            if (current != null && !current.isComplete()) {
                return mainTrackEntry
            }
        }
        val entry = spineObject.setAnimation(0, name, loop, force)
        if (!entry.isNull) {
            val mixDuration = getMixDuration(mainAnimationName, name)
            entry.setMixDuration(mixDuration)
            entry.setTimeScale(speedScale)
            if (debug) {
                Log2.debug("===  " + actor.name + ": tr0: \"" + mainAnimationName + "\" > \"" + name + "\" mix=" + mixDuration)
            }
                    mainAnimationName = name
            mainTrackEntry = entry
            return entry
        }
        mainAnimationName = ""
        mainTrackEntry = null
        if (debug) {
            Log2.warning("===" + actor.name + ": No such animation \"" + name + "\" track:0")
        }
        return null
    }

    /**
     * The default 0 switches clips instantly. cur is "" when the track had no known clip.
     */
    open fun getMixDuration(cur: String, next: String): Float {
        return 0.0f
    }

    /**
     * Sets the mode prefix that clip names are built from, together with the speed value.
     */
    protected fun setRunMode() {
        moveMode = "run"
        speed = runSpeed
    }

    protected fun setWalkMode() {
        moveMode = "walk"
        speed = walkSpeed
    }

    protected fun setVelocity(velocity: Vector2) {
        this.velocity = velocity
    }

    /**
     * i is the target node index. The local direction below shadows the field; it is the iso
     * offset from the current position to the target. For example, an offset x of 3 gives 2, and 0
     * or negative gives 1. When the direction changes and a turn clip exists, the turn plays first
     * and the walk clip resumes from its listener.
     */
    private fun applyMoveState(i: Int) {
        spineObject.alpha = 1.0f
        velocity = getRelativePosition()
        val p1 = navigation.getNode(i).position.plus(moveOffset)
        val direction = getIsoDelta(velocity, p1)

        val newDirection = if (direction.x > 0f)
            2
        else
            1

        if (hasTurnAnimation && this.direction != newDirection) {
            this.direction = newDirection
            val t = runBaseAnimation(moveMode + "/turn", true, false)
            if (t == null || t.isNull) {
                applyWalkState()
            } else {
                t.setListener(object : SpineAnimationStateListener() {
                    override fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
                        // continue walking after the turn
                        if (type == 3) {
                            applyWalkState()
                        }
                    }
                })
            }
        } else {
            this.direction = newDirection
            applyWalkState()
        }
    }

    /**
     * Records the new state and arg, then runs the entry action. Some states chain straight into
     * THINKING and so into the next command, all within the same call. Ids not listed here are
     * only recorded.
     */
    protected open fun setState(id: Int, arg: Int = 0) {
        val previousState = state
        state = id
        stateArg = arg

        when (id) {
            STATE_DELAY -> stateTimer = arg.toLong()
            STATE_IDLE -> {
                spineObject.alpha = 1f
                stateTimer = arg.toLong()
                runBaseAnimation(moveMode + "/idle")
                // a null entry means the animation was not found
                if (mainTrackEntry?.isNull != false) {
                    runBaseAnimation("idle/default", true)
                }
                if (mainTrackEntry?.isNull != false) {
                    runBaseAnimation("idle", true)
                }
                if (mainTrackEntry?.isNull != false) {
                    Log2.warning("ScriptSpineObjects.setState() Can't find animation for idle")
                }
            }
            // The state that just ended is passed on so the next command's setState sees it as
            // previousState.
            STATE_THINKING -> runMoveCommand(previousState)
            STATE_START_WALK -> runBaseAnimation(moveMode + "/start", false)
            // Forced so that a repeated stop replays the end clip from the start.
            STATE_STOP_WALK -> runBaseAnimation(moveMode + "/end", false, true)
            STATE_END -> finish()
            STATE_SET_MODE_WALK -> {
                spineObject.alpha = 1f
                setWalkMode()
                setState(STATE_THINKING)
            }
            STATE_SET_MODE_RUN -> {
                spineObject.alpha = 1f
                setRunMode()
                setState(STATE_THINKING)
            }
            STATE_MOVE -> {
                moveOffset = Vector2(0f)
                applyMoveState(arg)
            }
            STATE_MOVE_RANDOM_OFFSET -> {
                // Picks a point within randomOffset of the node: a random angle in [0, 360) and a
                // random distance in [0, randomOffset).
                val angle = Random.nextFloat() * 360f
                val dist = Random.nextFloat() * randomOffset
                moveOffset = Vector2(dist, 0f).rotated(angle)
                applyMoveState(arg)
            }
        }
    }

    /**
     * Only records the request; the attachment happens on a later tick in syncAttachments, once an
     * actor with that name is in the container.
     */
    fun addAttachment(slot: String, bone: String, scale: Float, angBias: Float, x: Float, y: Float, actorName: String) {
        attachments.put(actorName, Attachment(slot, bone, scale, angBias, x, y, null))
    }

    /**
     * Runs each tick. Named children that are not WalkingCreatureActor are ignored. A matching
     * actor must have a SpineBodyController, otherwise the cast throws.
     */
    private fun syncAttachments() {
        for ((key, value) in attachments) {
            if (value.obj == null) {
                val character = container.getChildByNameOrNull(key)

                if (character != null) {
                    val creature = character as? WalkingCreatureActor
                    if (creature != null) {
                        val spineObject = (creature.bodyCon as SpineBodyController).spineObject

                        this.spineObject.attachSkeletonToSlot(value.slot, value.bone, value.scale, value.angBias, value.x, value.y, spineObject)
                                value.obj = spineObject
                    }
                }
            }
        }
    }

    /**
     * i maps to Spine track i+1. Clearing the cached name makes the next setTrackAnimation on this
     * track take the queued path.
     */
    protected fun clearAnimationAdd(i: Int, mixDuration: Float = 0f) {
        spineObject.state.setEmptyAnimation(i + 1, mixDuration)
        trackAnimations[i] = ""

        if (debug) {
            Log2.debug("===  " + actor.name + ": tr" + (i + 1) + ": ----- mix=" + mixDuration)
        }
    }

    /**
     * With mirrorDirection on, the direction is converted by Orientation.toRotation; otherwise the
     * raw 1 or 2 is stored.
     */
    protected fun updateDirection() {
        if (mirrorDirection) {
            actor.direction = Orientation.toRotation(direction)
        } else {
            actor.direction = direction
        }
    }

    override fun doStart() {
        super.doStart()

        spineObject.playing = true
        actor.vx = 0f
        actor.zOrderUpdateEnabled = true

        // The entry is only probed for existence. setState(THINKING) then runs the first command,
        // which normally replaces this clip on track 0.
        val entry = spineObject.state.setAnimation(0, "walk/turn", false)
        hasTurnAnimation = !entry.isNull
        setState(STATE_THINKING)
    }

    /**
     * dt is in milliseconds; realSecDt converts it to seconds for the force integration.
     */
    override fun doTick(dt: Long) {
        syncAttachments()

        val realSecDt = dt * 0.001f

        when (state) {
            STATE_MOVE_RANDOM_OFFSET, STATE_MOVE -> {
                val p1 = getRelativePosition()
                val p2 = navigation.getNode(currentCmd.second).position.plus(moveOffset)
                val dcp = p2.minus(velocity)
                // progress along the segment from the move start to the target
                val m = dcp.dot(p1.minus(velocity)) / dcp.dot(dcp)
                if (m >= 1.0f) {
                    onStep(currentCmd.second)
                    setState(STATE_THINKING)
                } else if (dcp.length() < 1.0E-6f) {
                    onStep(currentCmd.second)
                    setState(STATE_THINKING)
                } else {
                    // Pushes toward the target at the speed of the current track 0 clip, with
                    // minDistance as damping.
                    val p3 = p2.minus(p1).normalize().scale(currentSpeed)
                    integrateForce(Vec3(p3.x, 0.0f, p3.y), minDistance, realSecDt)
                }
            }

            STATE_IDLE -> {
                // Applying zero force lets leftover horizontal motion decay while idle.
                integrateForce(Vec3(0f), minDistance, realSecDt)
                // The cap of 50 ms per tick means a 200 ms frame lowers the timer by only 50, so a
                // long frame cannot end the idle early.
                stateTimer -= Math.min(50L, dt)
                if (stateTimer <= 0)
                    setState(STATE_THINKING)
            }

            STATE_START_WALK, STATE_STOP_WALK -> {
                // Pushes along iso x: positive when direction is 2, negative otherwise. With zero
                // clip speed, damping 4 is used.
                var direction = -1f
                if (this.direction == 2) direction = 1f
                val v = currentSpeed
                val distance = if (v > 0f)
                    minDistance
                else
                    4.0f
                applyForce(Vector2(v * direction, 0f), distance, realSecDt)
                // A missing entry counts as complete, so a missing start or end clip does not hold
                // the state.
                if (mainTrackEntry?.isComplete() != false)
                    setState(STATE_THINKING)
            }

            STATE_DELAY -> {
                stateTimer -= Math.min(50L, dt)
                if (stateTimer <= 0)
                    setState(STATE_THINKING)
            }
        }
    }

    /**
     * Speed comes from the name of the clip on track 0, so turn or idle clips give 0 and a move
     * stops pushing while they play. The return inside run leaves the whole function.
     */
    protected open fun getCurrentSpeed(): Float {
        run {
            val track = spineObject.state.getCurrent(0) ?: return 0f

            when (track.animationName) {
                "walk", "walk/start", "walk_normal", "walk_flip", "walk/default" -> return walkSpeed
            }

            if (track.animationName == "run/default" || track.animationName == "run/start" || track.animationName == "run")
                return runSpeed

            return 0f
        }
    }

    /**
     * Maps the 2D force (x, y) onto world (x, 0, z).
     */
    protected fun applyForce(force: Vector2, damping: Float, dt: Float) {
        integrateForce(Vec3(force.x, 0f, force.y), damping, dt)
    }

    /**
     * Adds force*dt to forceVector and damps the horizontal part. Vertically, +100 plus any
     * jumpHeight is added each tick; when worldY reaches 0 or above it is held at 0 and the
     * vertical force is cleared, so 0 acts as the ground.
     */
    protected fun integrateForce(force: Vec3, damping: Float, dt: Float) {
        val p1 = Vector2(actor.worldX, actor.worldZ).minus(originOffset)
        val verticalForce = Vec3(0f, jumpHeight + 100f, 0f)
        jumpHeight = 0f
        val a = force.plus(verticalForce).scale(dt)

        forceVector = forceVector.add(a)

        // Horizontal force decays exponentially with factor exp(-dt * damping); with damping = 2 and dt = 0.05
        // about 90% is kept per tick. Vertical force is not damped here.
        forceVector.setXZ(forceVector.xz().scale(exp(-dt * damping)))

        actor.worldY = actor.worldY + forceVector.y * dt

        if (actor.worldY >= 0f) {
            actor.worldY = 0
                    .toFloat()
            forceVector.y = 0f
        }

        if (speedScaleLimit > 1.0001f)
            forceVector.xz().clampLength(speedScaleLimit)

        // No horizontal step is taken when x is beyond 10000 or the horizontal force is
        // negligible.
        if (p1.x > 10000f || forceVector.xz().length() <= 1.0E-6f)
            return

        val p2 = p1.plus(forceVector.xz().scale(dt))
        val isoPos = worldToIso(p1)
        val r = worldToIso(p2).minus(isoPos)
        if (r.length() <= 1.0E-6f) return

        r.normalize()

        // t is r.angle()*2/π clamped to [0, 0.5]. The turn scale blends from runTurnSpeed at t = 0
        // toward walkTurnSpeed. For example, 35 and 20 with t = 0.5 give 27.5.
        var t = r.angle() * 2f / Math.PI.toFloat()
        t = EasingFunctions.clamp(t, 0f, .5f)

        var realSecScale = runTurnSpeed + (walkTurnSpeed - runTurnSpeed) * t

        val turnScaleByY = landscapeView.projector.getScale(p1.y)

        // The step length is scaled by the projector scale at this depth and by the force
        // magnitude relative to speedScaleLimit. The actor then moves dt*realSecScale along the
        // unit iso direction.
        realSecScale = realSecScale * turnScaleByY * (forceVector.length() / speedScaleLimit)

        realSecScale *= speedScale

        val turnPos = isoPos.plus(r.scale(dt).scale(realSecScale))
        // Converts the iso result back to world X/Z and restores originOffset.
        val finalPos: Vector2 = isoToWorld(turnPos).xz().add(originOffset)
        actor.worldX = finalPos.x
        actor.worldZ = finalPos.y

        // Throws if the projector round trip produced a non-finite coordinate.
        if (actor.worldX.isInfinite() || actor.worldX.isNaN())
            throw IllegalStateException("Check failed.")
        if (actor.worldZ.isInfinite() || actor.worldZ.isNaN())
            throw IllegalStateException("Check failed.")
    }

    protected fun getIsoDelta(srcWS: Vector2, dstWS: Vector2): Vector2 {
        return worldToIso(dstWS).minus(worldToIso(srcWS))
    }

    /**
     * World height is ignored; the point is projected at y = 0.
     */
    fun worldToIso(posWS: Vector2): Vector2 {
        return landscapeView.projector.project(Vec3(posWS.x, 0f, posWS.y))
    }

    /**
     * Depth is recovered from iso y first, and iso x and y are then unprojected at that depth.
     */
    fun isoToWorld(posIS: Vector2): Vec3 {
        val p = landscapeView.projector.unprojectZ(posIS.y)
        return Vec3(landscapeView.projector.unprojectX(posIS.x, p), landscapeView.projector.unprojectY(posIS.y, p), p)
    }

    /**
     * True only during STATE_MOVE in run mode; STATE_MOVE_RANDOM_OFFSET does not count.
     */
    fun isRunning(): Boolean = isRunMode

    private val isRunMode: Boolean
        get() = state == STATE_MOVE && moveMode == "run"

    protected fun getRelativePosition(): Vector2 {
        return Vector2(actor.worldX, actor.worldZ).minus(originOffset)
    }

    protected val relativePosition: Vector2
        @JvmName("relativePositionValue") get() = getRelativePosition()

    /**
     * The state machine's entry that the behaviors override for their own states (commands run
     * through it); the common states are [setState]'s.
     */
    protected open fun setState2(state: Int, arg: Int = 0) = setState(state, arg)

    /**
     * Runs the state through setState2 with arg 0.
     */
    protected fun stateWithDefault(state: Int) = setState2(state)

    val state2: Int
        get() = state

    /**
     * Records the state without running it.
     */
    protected var stateValue: Int
        @JvmName("stateValueGet") get() = state
        @JvmName("stateValueSet") set(value) {
            state = value
        }

    /**
     * Sets the state without running its entry action, like stateValue.
     */
    protected fun setStateValue(value: Int) {
        state = value
    }

    /**
     * Plays [name] as the base animation on track 0 (see [runBaseAnimation]); behaviors override it
     * to choose their own mixes.
     */
    protected open fun setMainAnimation(name: String, loop: Boolean, force: Boolean = false): SpineTrackEntry? =
        runBaseAnimation(name, loop, force)

    protected fun playBaseAnimation(name: String, loop: Boolean = true, force: Boolean = false): SpineTrackEntry? =
        setMainAnimation(name, loop, force)

    protected fun clearTrackAnimation(track: Int, mixDuration: Float = 0f) = clearAnimationAdd(track, mixDuration)

    protected val animationNavigation: NavGraph
        get() = navigation

    protected val skelContainer: DisplayContainer
        get() = container

    protected val isDebug: Boolean
        get() = debug

    /**
     * The iso (screen) velocity of a scripted move: the displacement to its target over the scripted
     * clip's length, as the behaviours set it when a scripted run starts.
     */
    protected val scriptVelocity = Vector2(0f)

    protected val container3: DisplayContainer
        get() = container

    /**
     * Called with the target node index when a move arrives, just before THINKING fetches the next
     * command.
     */
    protected open fun onStep(i: Int) {

    }

    /**
     * Ids not listed here, such as subclass states, are returned as their number.
     */
    fun getStateName(i: Int): String {
        return when (i) {
            STATE_MOVE_RANDOM_OFFSET -> "MOVE_RANDOM_OFFSET"
            STATE_SET_MODE_RUN -> "SET_MODE_RUN"
            STATE_SET_MODE_WALK -> "SET_MODE_WALK"
            STATE_STOP_WALK -> "STOP_WALK"
            STATE_START_WALK -> "START_WALK"
            STATE_THINKING -> "THINKING"
            STATE_MOVE -> "MOVE"
            STATE_IDLE -> "IDLE"
            STATE_END -> "END"
            STATE_DELAY -> "DELAY"
            else -> i.toString()
        }
    }

    /**
     * setState gives these ids their actions, so a subclass state that reuses one also triggers
     * that action.
     */
    companion object {
        const val STATE_MOVE = 1
        const val STATE_IDLE = 2
        const val STATE_THINKING = 3
        const val STATE_DELAY = 4
        const val STATE_END = 5
        const val STATE_START_WALK = 6
        const val STATE_STOP_WALK = 7
        const val STATE_SET_MODE_WALK = 8
        const val STATE_SET_MODE_RUN = 9
        const val STATE_MOVE_RANDOM_OFFSET = 10
    }
}
