/*
 * Drives a Spine-animated walking actor, as a DragScript, through a numbered state machine fed by
 * a queue of commands. doStart enters state 4, which pops the next Triple from cmdQueue, asking
 * the subclass's prepareCommands to refill the queue when it is empty, and applyCommand routes
 * that Triple into setState or applyState. setState starts the animation for a state, and doTick
 * advances the timed states each frame. doTick returns to state 4 when a walk reaches its node, an
 * animation completes or a wait runs out. Walking moves the actor with a damped velocity in
 * applyForce, while base animations run on Spine track 0 and overlays on tracks 1 to 3, mirrored
 * through skeleton scaleX according to direction.
 */
package animals

import app.common.Log2
import app.gl.Vector2
import app.gl.Vec3
import app.nav.NavGraph
import app.util.EasingFunctions
import rs.lib.mp.pixi.DisplayContainer
import creature.WalkingCreatureActor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.gl.actor.DragScript
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.skeleton.spine.SpineBodyController

/**
 * Subclasses implement prepareCommands and may override applyState, getRotationAnim and
 * getMixDuration; sceneContext is read only for the skin name in state 15.
 */
abstract class SpineWalkController(private val sceneContext: FishermanScript?, obj: WalkingCreatureActor) : DragScript(obj) {
    private var carryHand = false
    /**
     * first picks the kind in applyCommand, and second and third are that kind's arguments; it is
     * lateinit, so reading it directly or through cmd before the first command is popped throws.
     */
    protected lateinit var currentCmd: Triple<Int, Int, Int>
    /**
     * Milliseconds left in wait state 9, taken from a kind-5 command's second value.
     */
    protected var timeLeft: Long = 0
    private var view = obj
    val landscapeView = obj.landscapeView
    /**
     * The cast throws ClassCastException unless the landscape is a SummerLandscape; the door and
     * attached actors are looked up by name in this container.
     */
    protected val container = (landscapeView.landscape as SummerLandscape).life.container
    protected val spine = actor.content as SpineObject
    protected lateinit var animTrack: SpineTrackEntry
    /**
     * Starts at 4, the state that pulls the next command.
     */
    protected var state = 4
    /**
     * checkNotNull makes construction throw IllegalStateException when the landscape has no nav
     * graph.
     */
    protected val world = checkNotNull(landscapeView.landscape.navGraph)
    protected var direction = 1 // 1 = skeleton not mirrored, 2 = mirrored horizontally
    protected var currentAnim = ""
    protected var cmdQueue: MutableList<Triple<Int, Int, Int>> = mutableListOf()
    /**
     * Start point of the current walk segment in world x/z, set when state 1 begins; doTick
     * measures progress from it.
     */
    protected var target = Vector2(0f)

    /**
     * World x/z velocity integrated by applyForce and zeroed by the stretch state.
     */
    protected var velocity = Vector2(0f)
    protected val speedScale = 1.3f
    protected val playScale = 1f
    /**
     * Upper bound on the velocity length; it also normalises the step length in applyForce, so a
     * speed of 50 gives the full step.
     */
    protected var forceLimit: Float = 50f

    private val attachments = hashMapOf<String, SpineAttachments.SpineAttachmentDesc>()
    /**
     * Overlay slots 0 to 2 map to Spine tracks 1 to 3, which keeps track 0 for the base animation;
     * names and entries are cached per slot so that repeated requests can be skipped.
     */
    private val trackEntries: Array<SpineTrackEntry?> = arrayOf(null, null, null)
    private val trackAnims = arrayOf("", "", "")

    private var logEnabled = true

    /**
     * Returns a one-shot bridging animation between two base animations, or null when they switch
     * directly; for example, walk/walk to walk/diagonal_walk_45 goes through
     * rotation_walk/0_to_45.
     */
    private fun selectTransitionAnim(fromAnim: String, toAnim: String): String? = when(fromAnim) {
        "walk/walk" -> when(toAnim) {
            "walk/diagonal_walk_45" -> "rotation_walk/0_to_45"
            "walk/diagonal_walk_from_45" -> "rotation_walk/0_to_back45"
            else -> null
        }
        "walk/diagonal_walk_45" -> when(toAnim) {
            "walk/walk" -> "rotation_walk/45_to_0"
            "walk/walk_face" -> "rotation_walk/45_to_90"
            else -> null
        }
        "walk/walk_face" -> when(toAnim) {
            "walk/diagonal_walk_45" -> "rotation_walk/90_to_45"
            else -> null
        }
        "walk/walk_back" -> when(toAnim) {
            "walk/diagonal_walk_from_45" -> "rotation_walk/back90_to_back45"
            else -> null
        }
        "walk/diagonal_walk_from_45" -> when(toAnim) {
            "walk/walk" -> "rotation_walk/back45_to_0"
            "walk/walk_back" -> "rotation_walk/back45_to_back90"
            else -> null
        }
        "home_out" -> when(toAnim) {
            "walk/walk" -> "walk/walk_start"
            else -> null
        }
        "swimming/get_out_of_water" -> when(toAnim) {
            "walk/walk" -> "walk/walk_start"
            else -> null
        }
        else -> null
    }

    /**
     * Mirrors the skeleton to the current direction before home_in plays, and starts the door's
     * open_home_in at the same time scale so that both run in step.
     */
    internal fun playHomeIn() {
        spine.skeleton.scaleX = if(direction == 1) 1f else -1f
        animTrack = spine.setAnimation(0, "home_in", false, false)
        animTrack.setMixDuration(0.3f)
        animTrack.setTimeScale(speedScale)
        currentAnim = "home_in"
        getDoorSpine()?.setAnimation(0, "open_home_in", false, false)?.setTimeScale(speedScale)
    }

    protected open fun setState(state: Int, angle: Int = 0) {
        // Captured before being overwritten, so that states which advance the queue hand the
        // earlier state on to applyCommand.
        val prevState = this.state
        this.state = state
        when(state) {
            // Walk towards the node of the current command
            1 -> {
                // The segment starts at the actor's present position, and doTick measures progress
                // along the line from here to the node.
                target = Vector2(actor.worldX, actor.worldZ)
                val node = world.getNode(currentCmd.third).value
                // The direction is decided in projected ground coordinates, so the facing follows
                // the on-screen layout rather than the raw world axes.
                val delta = computeDelta(target, node)
                val dir = delta.normalize()
                // A projected y above -0.1 counts as inFace, which picks the face family of
                // animations over the back family.
                val inFace = dir.y > -0.1f
                // 57.295776 converts radians to degrees for the 20 and 60 thresholds in
                // chooseWalkAnim.
                val walkAngle = dir.angle() * 57.295776f
                // A positive projected x selects direction 2, the mirrored skeleton.
                val newDirection = if (delta.x > 0f) 2 else 1
                if (direction != newDirection) {
                    direction = newDirection
                    val rotationAnim = getRotationAnim(currentAnim, inFace)
                    // Without a rotation animation the skeleton flips at once, and a plain walk is
                    // requested after walk_start.
                    if (rotationAnim == null) {
                        spine.skeleton.scaleX = if (direction == 1) 1f else -1f
                        val walkAnim = chooseWalkAnim(walkAngle, inFace)
                        if (walkAnim == "walk/walk") {
                            runBaseAnimation("walk/walk_start", false, true)
                        }
                        runBaseAnimation(walkAnim, true, true)
                        return
                    }
                    // With a rotation, the first half plays on the unflipped skeleton; on event
                    // type 3 the listener flips scaleX and plays the next rotation in reverse,
                    // attaching PlayAnimationListener with walkAnim.
                    currentAnim = rotationAnim
                    animTrack = spine.setAnimation(0, rotationAnim, false, false)
                    animTrack.setTimeScale(speedScale * playScale)
                    animTrack.setMixDuration(0.3f)
                    animTrack.listener = object : SpineAnimationStateListener() {
                        override fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
                            if (type == 3) {
                                spine.skeleton.scaleX = if (direction == 1) 1f else -1f
                                val walkAnim = chooseWalkAnim(walkAngle, inFace)
                                val nextRotationAnim = getRotationAnim(walkAnim, inFace)
                                if (nextRotationAnim == null) {
                                    runBaseAnimation(walkAnim, true, true)
                                    return
                                }
                                currentAnim = nextRotationAnim
                                animTrack = spine.state.setAnimation(0, currentAnim, false)
                                animTrack.setTimeScale(speedScale * playScale)
                                // A zero mix makes the reversed half replace the first half
                                // without a crossfade.
                                animTrack.setMixDuration(0f)
                                animTrack.isReverse = true
                                animTrack.listener = PlayAnimationListener(this@SpineWalkController, walkAnim)
                            }
                        }
                    }
                    return
                }
                spine.skeleton.scaleX = if (direction == 1) 1f else -1f
                val walkAnim = chooseWalkAnim(walkAngle, inFace)
                // When the direction is unchanged and selectTransitionAnim knows a bridge from the
                // running animation, the bridge is requested non-looping before the looping walk.
                val transitionAnim = selectTransitionAnim(currentAnim, walkAnim)
                if (transitionAnim != null) {
                    runBaseAnimation(transitionAnim, false, false)
                    runBaseAnimation(walkAnim, true, true)
                    return
                }
                runBaseAnimation(walkAnim, true, true)
            }
            // Turn around in place, then continue with the queue
            2 -> {
                // An angle of 1 selects mirrored direction 2 and any other value selects direction
                // 1; if the facing already matches or no rotation exists, the queue advances at
                // once.
                val newDirection = if (angle == 1) 2 else 1
                if (direction != newDirection) {
                    direction = newDirection
                    val rotationAnim = getRotationAnim(currentAnim, true)
                    if (rotationAnim != null) {
                        currentAnim = rotationAnim
                        animTrack = spine.setAnimation(0, rotationAnim, false, false)
                        animTrack.setTimeScale(speedScale * playScale)
                        animTrack.setMixDuration(0.3f)
                        animTrack.listener = object : SpineAnimationStateListener() {
                            override fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
                                if (type == 3) {
                                    spine.skeleton.scaleX = if (direction == 1) 1f else -1f
                                    // After the flip, the same rotation replays in reverse so the
                                    // turn ends on the mirrored skeleton, with
                                    // DelayedResetListener attached to this entry.
                                    animTrack = spine.state.setAnimation(0, currentAnim, false)
                                    animTrack.setTimeScale(speedScale * playScale)
                                    animTrack.setMixDuration(0f)
                                    animTrack.isReverse = true
                                    animTrack.listener = DelayedResetListener(this@SpineWalkController)
                                }
                            }
                        }
                        return
                    }
                }
                advanceQueue(prevState)
            }
            3 -> {
                // A fixed turn: the two back rotations play, then on event type 3 the skeleton is
                // mirrored to direction 2 and the rotations run back toward a looping walk/walk.
                runBaseAnimation("rotation_walk/0_to_back45", false, true)
                runBaseAnimation("rotation_walk/back45_to_back90", false, true).listener = object : SpineAnimationStateListener() {
                    override fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
                        if (type == 3) {
                            direction = 2
                            spine.skeleton.scaleX = if (direction == 1) 1f else -1f
                            runBaseAnimation("rotation_walk/back90_to_back45", false, true)
                            runBaseAnimation("rotation_walk/back45_to_0", false, true)
                            runBaseAnimation("walk/walk", true, true)
                        }
                    }
                }
            }
            // Idle state that pulls the next command; if prepareCommands leaves the queue empty,
            // the machine stays in 4, for which doTick does nothing.
            4 -> advanceQueue(prevState)
            5 -> {
                // Stops movement, and doTick returns to state 4 when stretch completes.
                velocity = Vector2(0f)
                animTrack = spine.setAnimation(0, "stretch", false, false)
                animTrack.setMixDuration(0.5f)
                animTrack.setTimeScale(speedScale)
            }
            // Enter the home
            7 -> {
                // Entering home needs direction 1; if a rotation exists, home_in starts from its
                // listener on event type 3, otherwise it starts immediately.
                if (direction != 1) {
                    direction = 1
                    val rotationAnim = getRotationAnim(currentAnim, true)
                    if (rotationAnim != null) {
                        runBaseAnimation(rotationAnim, false).listener = object : SpineAnimationStateListener() {
                            override fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
                                if (type == 3) {
                                    playHomeIn()
                                }
                            }
                        }
                        return
                    }
                }
                playHomeIn()
            }
            // Come out of the home
            8 -> {
                // The actor is placed at node 2's x with a fixed height and depth and starts
                // invisible; doTick fades it in and moves to state 4 when home_out completes.
                direction = 2
                spine.skeleton.scaleX = if (direction == 1) 1f else -1f
                val node = world.getNode(2).value
                actor.worldX = node.x
                actor.worldY = 0f
                actor.worldZ = 457f
                spine.alpha = 0f
                animTrack = spine.state.setAnimation(0, "home_out", false)
                animTrack.setMixDuration(0f)
                animTrack.setTimeScale(speedScale)
                currentAnim = "home_out"
                getDoorSpine()?.setAnimation(0, "open_home_out", false, false)?.setTimeScale(speedScale)
            }
            10 -> {
                animTrack = spine.state.setAnimation(0, "joy", false)
                animTrack.setMixDuration(0f)
                animTrack.setTimeScale(speedScale)
            }
            12 -> {
                // Clearing currentAnim stops runBaseAnimation from skipping walk/walk after the
                // skeleton swap, since its early return compares names only.
                currentAnim = ""
                spine.setSkeleton("grandpa.skel")
                runBaseAnimation("walk/walk")
                advanceQueue(prevState)
            }
            13 -> {
                this.finish()
            }
            14 -> {
                // Picks one of three skins at random; setToSetupPose resets bones and slots after
                // the skin change, before the queue advances.
                spine.skeleton.skin = listOf("naked_flowers", "naked_gray", "naked_strip").random(Random)
                spine.skeleton.setToSetupPose()
                advanceQueue(prevState)
            }
            15 -> {
                // Falls back to "normal" when there is no scene context or its skin name is null.
                spine.skeleton.skin = sceneContext?.skinName ?: "normal"
                spine.skeleton.setToSetupPose()
                advanceQueue(prevState)
            }
        }
    }

    /**
     * Kind 1 stretches, 4 passes second and third to applyState, 5 waits for second milliseconds,
     * 6 sets the facing from second and advances again, and other kinds do nothing; setting state
     * back to prevState first makes the next setState record the state from before the queue
     * advanced.
     */
    private fun applyCommand(cmd: Triple<Int, Int, Int>, prevState: Int) {
        when(cmd.first) {
            1 -> {
                state = prevState
                setState(5, cmd.third)
            }
            4 -> {
                state = prevState
                applyState(cmd.second, cmd.third)
            }
            5 -> {
                state = prevState
                setState(9, cmd.third)
                // Set after setState(9), which leaves timeLeft alone, so doTick counts this value
                // down.
                timeLeft = cmd.second.toLong()
            }
            6 -> {
                // Only the direction field changes here; the skeleton's scaleX is left as it is.
                direction = if (cmd.second == 1) 2 else 1
                state = prevState
                setState(4, cmd.third)
            }
        }
    }

    /**
     * Pops the first queued command into currentCmd and applies it; an empty queue is refilled
     * once by prepareCommands, and if it is still empty nothing happens.
     */
    private fun advanceQueue(prevState: Int) {
        if (cmdQueue.isEmpty()) {
            prepareCommands()
            if (cmdQueue.isEmpty()) return
        }
        currentCmd = cmdQueue[0]
        cmdQueue.removeFirst()
        applyCommand(currentCmd, prevState)
    }

    /**
     * Takes the depth from depthAt at the point's y, then converts x and y at that depth through
     * the projector; applyForce reads the x and the depth.
     */
    private fun worldToScreen(world: Vector2): Vec3 {
        val z = landscapeView.projector.depthAt(world.y)
        return Vec3(landscapeView.projector.screenToWorldX(world.x, z), landscapeView.projector.screenToWorldY(world.y, z), z)
    }

    /**
     * Runs every tick: each attachment not yet bound looks for an actor of that name in the
     * container and, once one exists, attaches its Spine object to the named slot with the stored
     * offset and scale; recording the skeleton makes each attach happen once.
     */
    private fun attachPendingSkeletons() {
        for((name, attachment) in this.attachments) {
            if (attachment.attachedSkeleton != null) continue
            val spineBoyActor = this.container.getChildByNameOrNull(name) as? WalkingCreatureActor ?: continue
            val skeleton = (spineBoyActor.bodyCon as SpineBodyController).spineObject
            this.spine.attachSkeletonToSlot(attachment.slotName, attachment.attachmentName, attachment.x, attachment.y, attachment.scaleX, attachment.scaleY, skeleton)
            attachment.attachedSkeleton = skeleton
        }
    }

    /**
     * walk/walk_start plays at three quarters of speedScale, for example 1.3 × 0.75 = 0.975.
     */
    private fun getAnimTimeScale(anim: String): Float = when(anim) {
        "walk/walk_start" -> 0.75f
        else -> 1f
    }

    // Movement speed factor for the current base animation; rotations slow the walk down towards their middle
    private fun computeSpeedFactor(): Float {
        val current = spine.state.getCurrent(0)
        if (current == null) return 1f
        var scale = 1f
        val done = current.getTrackTime()
        // Progress is elapsed time over total track time: 0 at the start, 1 at the end.
        val progress = done/(current.getTrackRemainingTime() + done)
        val anim = current.animationName ?: ""
        // Walks keep a factor of 1 and a plain rotation stops movement; the 45-degree rotations
        // scale by 2·|progress−0.5|, which gives 1 at both ends, 0 in the middle and 0.5 at
        // progress 0.25; other animations keep 1.
        when(anim) {
            "walk/walk",
            "walk/walk_back",
            "walk/walk_face",
            "walk/diagonal_walk_from_45",
            "walk/diagonal_walk_45" -> Unit
            "rotation/rotation" -> scale = 0f
            "rotation/rotation_from_22",
            "rotation/rotation_45" -> scale = 2f*abs(progress - 0.5f)
        }
        return scale
    }

    /**
     * Plays an overlay on slot track (Spine track track+1) unless that name already runs there and
     * force is false. From an empty slot it sets an empty animation and queues the new one with
     * zero delay, so it blends in from nothing; otherwise it replaces the animation. A null entry
     * clears the slot name and logs a warning, and the entry is cached and returned either way.
     */
    fun playOnTrack(track: Int, name: String, loop: Boolean, force: Boolean): SpineTrackEntry {
        if (trackAnims[track] == name && !force) return checkNotNull(this.trackEntries[track])
        val entry = if (trackAnims[track] == "") {
            spine.state.setEmptyAnimation(track + 1, 0f)
            spine.state.addAnimation(track + 1, name, loop, 0f)
        }
        else {
            spine.state.setAnimation(track + 1, name, loop)
        }
        if (!entry.isNull) {
            val mix = getMixDuration(trackAnims[track], name)
            entry.setMixDuration(mix)
            entry.setTimeScale(speedScale * getAnimTimeScale(name))
            if (logEnabled) Log2.debug("===  ${actor.name}: tr${track + 1}: \"${trackAnims[track]}\" > \"$name\" mix=$mix")
            trackAnims[track] = name
        } else {
            trackAnims[track] = ""
            if (logEnabled) Log2.warn("===${actor.name}: No such animation \"$name\" track:${track + 1}")
        }
        trackEntries[track] = entry
        return entry
    }

    /**
     * Replaces the track-0 animation unless name is already current and force is false, in which
     * case it returns the last entry. The mix is looked up while currentAnim still holds the
     * outgoing name. Afterwards the hand-carry overlay on slot 0 is switched to match, or faded
     * out over 0.2 s.
     */
    protected fun runBaseAnimation(name: String, loop: Boolean = true, force: Boolean = false): SpineTrackEntry {
        if (name == currentAnim && !force) return animTrack
        animTrack = spine.setAnimation(0, name, loop, force)
        if (!animTrack.isNull) {
            val mix = getMixDuration(currentAnim, name)
            animTrack.setMixDuration(mix)
            animTrack.setTimeScale(speedScale * getAnimTimeScale(name))
            if (logEnabled) Log2.debug("===  ${actor.name}: tr0: \"$currentAnim\" > \"$name\" mix=$mix")
            currentAnim = name
        } else {
            currentAnim = ""
            if (logEnabled) Log2.warn("===${actor.name}: No such animation \"$name\" track:0")
        }
        val handCarryAnim = getHandCarryAnim(name)
        if (handCarryAnim != "") {
            playOnTrack(0, handCarryAnim, true, false)
        } else {
            playEmptyTrack(0, 0.2f)
        }
        return animTrack
    }

    /**
     * Maps a base animation to its hand-carry overlay, but only while carryHand is set; otherwise,
     * and for base animations without an overlay, it returns an empty string, which
     * runBaseAnimation takes as a request to clear the overlay.
     */
    fun getHandCarryAnim(baseAnim: String): String = when {
        !carryHand -> ""
        else -> when(baseAnim) {
            "walk/walk" -> "separated_walk/hand_carry"
            "walk/walk_start" -> "separated_walk/hand_carry"
            "rotation_walk/0_to_45" -> "separated_rotation_0_to_45/hand_carry"
            "rotation_walk/45_to_0" -> "separated_rotation_45_to_0/hand_carry"
            "rotation_walk/back45_to_back90" -> "separated_rotation_back45_to_back90/hand_carry"
            "rotation_walk/back90_to_back45" -> "separated_rotation_back90_to_back45/hand_carry"
            "walk/walk_back" -> "separated_walk_back90/hand_carry"
            "walk/walk_face" -> "separated_walk_90/hand_carry"
            "walk/diagonal_walk_from_45" -> "separated_walk_back45/hand_carry"
            "walk/diagonal_walk_45" -> "separated_walk_45/hand_carry"
            "rotation_walk/90_to_45" -> "separated_rotation_90_to_45/hand_carry"
            "rotation_walk/45_to_90" -> "separated_rotation_45_to_90/hand_carry"
            "rotation_walk/0_to_back45" -> "separated_rotation_0_to_back45/hand_carry"
            else -> ""
        }
    }

    /**
     * Projects both ground points at height 0 and returns the destination minus the source in
     * projected space.
     */
    protected fun computeDelta(srcWS: Vector2, dstWS: Vector2): Vector2 {
        val source = landscapeView.projector.project(Vec3(srcWS.x, 0f, srcWS.y))
        val dest = landscapeView.projector.project(Vec3(dstWS.x, 0f, dstWS.y))
        return dest.minus(source)
    }

    /**
     * The in-place turn for a base animation, or null if there is none; plain walk/walk has a turn
     * only when moving to the face side.
     */
    protected open fun getRotationAnim(walkAnim: String, inFace: Boolean): String? = when (walkAnim) {
        "walk/walk" -> if (inFace) "rotation/rotation"
            else null
        "walk/diagonal_walk_45" -> "rotation/rotation_45"
        "walk/diagonal_walk_from_45" -> "rotation/rotation_from_22"
        "home_out" -> "rotation/rotation"
        else -> null
    }

    /**
     * 0.5 s when leaving walk/walk for either rotation out of 0, and 0.3 s otherwise, including
     * every hand-carry overlay.
     */
    protected open fun getMixDuration(cur: String, next: String): Float = when {
        next.endsWith("/hand_carry") -> 0.3f
        cur == "walk/walk" && (next == "rotation_walk/0_to_45" || next == "rotation_walk/0_to_back45") -> 0.5f
        else -> 0.3f
    }

    protected fun applyForce(force: Vector2, turnSpeed: Float, dt: Float, inFace: Boolean) {
        // Acceleration is scaled by computeSpeedFactor, so an actor in the middle of a turn barely
        // speeds up; the damping below then keeps exp(-dt·turnSpeed), for example about 0.969 at
        // dt 0.016 and turnSpeed 2.
        velocity = velocity.plus(force.times(dt).times(computeSpeedFactor()))

        // Air resistance
        velocity = velocity.times(exp(-dt * turnSpeed))
        // The clamp is skipped when forceLimit is about 1 or less.
        if (forceLimit > 1.0001f) {
            velocity.clampLength(forceLimit)
        }

        // No movement while worldX is beyond 10000 or the velocity is negligible.
        if (actor.worldX > 10000.0 || velocity.lengthSquared() <= 1e-6f) return

        val curLocation = Vector2(actor.worldX, actor.worldZ)
        val destLocation = curLocation.plus(velocity.times(dt))
        val curLocation3d = projectToGround(curLocation)
        val destLocation3d = projectToGround(destLocation)
        // The step direction is taken in projected space, and a zero-length projected step ends
        // the move.
        val movementDir = destLocation3d.minus(curLocation3d)
        if (movementDir.lengthSquared() <= 1e-6f) return
        movementDir.normalize()
        // arc is the angle times 2/π, so an angle of π/2 gives 1.
        val arc = 2f * movementDir.angle() / Math.PI.toFloat()
        // Step length: 40, reduced by up to 20 (22 when not inFace) through the eased arc, then
        // scaled by depth through scaleAt, by speed over forceLimit and by speedScale; at ease 0,
        // full speed and scale 1 this is 40 × 1.3 = 52 per second.
        val distance = ((if (inFace) -20f else -22f) * EasingFunctions.ease(arc, 0f, 0.5f) + 40f) *
            landscapeView.projector.scaleAt(curLocation.y) * (velocity.length() / forceLimit) * speedScale
        // Moves along the projected direction by dt·distance and converts back with worldToScreen;
        // only x and z are written back.
        val result = worldToScreen(curLocation3d.plus(movementDir.times(dt).times(distance)))
        actor.worldX = result.x
        actor.worldZ = result.z
        // check throws IllegalStateException if the projection produced a non-finite position.
        check(actor.worldX.isFinite())
        check(actor.worldZ.isFinite())
    }

    private fun projectToGround(location: Vector2): Vector2 {
        return landscapeView.projector.project(Vec3(location.x, 0f, location.y))
    }

    // Queues a walk command for every node of the path after the current one
    protected fun addWalkCommands(targetNodeId: Int) {
        val path = findPath(targetNodeId)
        // Index 0 is skipped, and each node is queued as kind 4 with second 1, so applyCommand
        // sends it to applyState(1, node), the walk state; a path of zero or one entries queues
        // nothing.
        for (i in 1 until path.size) {
            cmdQueue.add(Triple(4, 1, path[i]))
        }
    }

    /**
     * Node ids from the actor's current world x/z to the target node, as returned by the nav
     * graph.
     */
    protected fun findPath(targetNodeId: Int): List<Int> {
        val curLocation = Vector2(actor.worldX, actor.worldZ)
        return world.findPathFromPosition(curLocation, targetNodeId)
    }

    /**
     * Makes the next runBaseAnimation restart even for the same name, and makes the transition and
     * rotation lookups see no running animation.
     */
    protected fun clearCurrentAnim() {
        currentAnim = ""
    }

    /**
     * Called when the queue is empty; if it adds nothing, the machine stays in state 4.
     */
    abstract fun prepareCommands()

    /**
     * Under 20 degrees gives the side walk, under 60 the diagonal, and anything else the straight
     * face or back walk, with inFace choosing between the front and back variants; for example, 45
     * with inFace false gives walk/diagonal_walk_from_45.
     */
    internal fun chooseWalkAnim(angle: Float, inFace: Boolean): String = when(inFace) {
        true -> when {
            angle < 20f -> "walk/walk"
            angle < 60f -> "walk/diagonal_walk_45"
            else -> "walk/walk_face"
        }
        false -> when {
            angle < 20f -> "walk/walk"
            angle < 60f -> "walk/diagonal_walk_from_45"
            else -> "walk/walk_back"
        }
    }

    private fun findDoor(): WalkingCreatureActor? {
        return this.container.getChildByNameOrNull("door") as? WalkingCreatureActor
    }

    /**
     * The door's Spine body, or null when there is no door actor or its body is not a SpineObject.
     */
    protected fun getDoorSpine(): SpineObject? {
        val spineBoyActor = findDoor()
        return spineBoyActor?.bodyCon?.body as? SpineObject
    }

    /**
     * Fades slot track (Spine track track+1) to empty over mixDuration and clears its cached name,
     * so the next playOnTrack takes the add-from-empty path.
     */
    fun playEmptyTrack(track: Int, mixDuration: Float) {
        spine.state.setEmptyAnimation(track + 1, mixDuration)
        trackAnims[track] = ""
        if (logEnabled) Log2.debug("===  ${actor.name}: tr${track + 1}: ----- mix=$mixDuration")
    }

    /**
     * Resets the facing, speed and interaction flags, then enters state 4 so that the first
     * command is pulled.
     */
    override fun doStart() {
        spine.isPlaying = true
        spine.skeleton.scaleX = 1f
        actor.vx = 0.0f
        actor.isInteractive = true
        actor.isZOrderUpdateEnabled = true
        direction = 1
        setState(4)
    }

    override fun doTick(dt: Long) {
        attachPendingSkeletons()
        // dt arrives in milliseconds, while the physics works in seconds.
        val dtSec = dt * 0.001f
        when(state) {
            1 -> {
                val curPos = Vector2(actor.worldX, actor.worldZ)
                val nodePos = world.getNode(currentCmd.third).value
                val path = nodePos.minus(target)
                // done projects the walked offset onto the segment, giving 0 at the start and 1 at
                // the node; for example, start (0,0), node (10,0) and the actor at (7,3) give 0.7.
                val done = path.dot(curPos.minus(target)) / path.dot(path)
                val angle = computeDelta(target, nodePos).normalize()
                // Reaching or passing the node, or a zero-length segment, moves on to the next
                // command.
                if (done >= 1f || path.lengthSquared() < 1e-6f) {
                    setState(4)
                }
                else {
                    val dir = nodePos.minus(curPos).normalize()
                    // Pushes toward the node with force 100 and damping 2; inFace comes from the
                    // projected direction of the whole segment.
                    applyForce(dir.times(100f), 2f, dtSec, angle.y > -0.1f)
                }
            }
            5 -> {
                if (animTrack.isComplete()) {
                    setState(4)
                }
            }
            7 -> {
                // During the first second the actor closes trackTime's fraction of the remaining
                // gap to node 2 on each tick, and its velocity shrinks by that same fraction.
                if (animTrack.getTrackTime() <= 1f) {
                    val nodePos = world.getNode(2).value
                    val trackTime = animTrack.getTrackTime()
                    val worldX = actor.worldX
                    actor.worldX = worldX + (nodePos.x - worldX) * trackTime
                    val worldZ = actor.worldZ
                    actor.worldZ = worldZ + (nodePos.y - worldZ) * trackTime
                    velocity = velocity.times(1f - trackTime)
                }
                else {
                    actor.worldZ = 457f
                    // After that the depth is pinned, and alpha falls linearly from 1 at track
                    // time 5.4333334 to 0 at 6.4333334.
                    spine.alpha = 1f - (min((animTrack.getTrackTime() - 6.4333334f + 1f)/1f, 1f))
                }
                if (animTrack.isComplete()) {
                    setState(4)
                }
            }
            8 -> {
                // Fade-in: alpha is 0 at track time 0.2 and 1 from 0.7 on; after one second the
                // depth moves from 457 to 455.
                spine.alpha = min((animTrack.getTrackTime() - 0.2f)/0.5f, 1f)
                if (animTrack.getTrackTime() > 1f) {
                    actor.worldZ = 455f
                }
                if (animTrack.isComplete()) {
                    setState(4)
                }
            }
            9 -> {
                // At most 50 ms counts per tick, so a long frame pause cannot skip most of the
                // wait; for example, a 200 ms frame counts as 50.
                timeLeft -= min(50L, dt)
                if (timeLeft <= 0L) {
                    setState(4)
                }
            }
            10 -> {
                if (animTrack.isComplete()) {
                    setState(4)
                }
            }
        }
    }

    /**
     * The state machine's entry that the scenes override for their own states (queued with
     * command 4); the walking states are [setState]'s.
     */
    internal open fun applyState(state: Int, arg: Int = 0) = setState(state, arg)

    /**
     * The state the machine is in; a scene's own states are recorded with [setState], which
     * runs nothing for them.
     */
    protected val currentState: Int
        get() = state

    /** The command being run; its value is the command's argument (the node of a walk). */
    protected val cmd: Command
        get() = Command(currentCmd)

    /**
     * Read-only wrapper that exposes only the third element of a command Triple.
     */
    protected class Command(private val entry: Triple<Int, Int, Int>) {
        val value: Int
            get() = entry.third
    }

    /**
     * Returns the same value as currentState.
     */
    protected val state3: Int
        get() = state

    protected val worldData: NavGraph
        /**
         * JvmName renames this getter because it would otherwise clash on the JVM with the
         * signature of getWorldData() below.
         */
        @JvmName("worldDataValue") get() = world

    protected fun getWorldData(): NavGraph = world

    protected val container4: DisplayContainer
        get() = container

    /**
     * Looked up again on each read; the JvmName on its getter avoids a JVM clash with
     * getDoorSpine().
     */
    protected val doorSpine: SpineObject?
        @JvmName("doorSpineValue") get() = getDoorSpine()

    /**
     * Module-visible alias of runBaseAnimation with the same defaults.
     */
    internal fun playBaseAnim(name: String, loop: Boolean = true, force: Boolean = false): SpineTrackEntry =
        runBaseAnimation(name, loop, force)

    /**
     * Queues a walk to the node [targetNodeId] (see [addWalkCommands]).
     */
    protected fun queueCommands(targetNodeId: Int) = addWalkCommands(targetNodeId)

    companion object
}
