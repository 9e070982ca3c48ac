/*
 * Drives a stick-fetching dog as a queue of (command, argument) pairs in pendingCommands, which
 * the base behaviour consumes one at a time through setState2. Commands from 1000 up are handled
 * here: setState2 starts each one's animation and position, and doTick moves the dog each frame
 * until that animation or eased script ends, then returns to STATE_THINKING for the next pair.
 * doStart seeds the queue with an entrance chosen by mode, and fillPendingCommands adds a seeded
 * random wander over five navigation points. queueAction, startWith, jumpAway and resetPending let
 * the stick thrower replace or extend the plan, and the stick slot's visibility is kept in
 * stickVisible.
 */
package animals

import app.common.App
import app.common.Log2
import app.common.Orientation
import app.gl.Vector2
import app.gl.Vec3
import app.random.WeightedChooser
import app.util.EasingFunctions
import creature.WalkingCreatureActor
import kotlin.math.pow
import kotlin.random.Random
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry

/**
 * mode picks the entrance in doStart: 0 to 4 each queue a scripted or running arrival, and any
 * other value queues only the initial step command.
 */
class StickDogBehavior(skelCreature: WalkingCreatureActor, val mode: Int) : SpineCreatureBehavior(skelCreature) {
    /**
     * Argument of the first command doStart queues; setStep must be called before start for it to
     * take effect.
     */
    private var step = 0
    /**
     * Sum of the remaining times of the script animations started since the last reset, used as
     * the scripted phase's full duration.
     */
    private var elapsedTime = 0f
    /**
     * Seconds accumulated in the eased script states; scaled by speedScale and divided by
     * elapsedTime to give the phase.
     */
    private var turnTime = 0f
    /**
     * Set only by mode 4, and read by getStateSequence, so it switches every later path choice to
     * the alternative point set.
     */
    private var runStart = false

    /**
     * True from queueAction or startWith until resetPending; finished turns true only when command
     * 1025 runs at the end of those plans.
     */
    private var pending = false
    private var jumpPending = false
    private var finished = false
    private var stickVisible = false

    val isPending: Boolean
        get() = pending
    val isFinished: Boolean
        get() = finished

    // The stick thrower asks these as calls.
    @JvmName("isPendingNow")
    fun isPending(): Boolean = pending

    @JvmName("isFinishedNow")
    fun isFinished(): Boolean = finished
    /**
     * Dispatched once per jump, when jump/default passes half its length while jumpPending is
     * still set; the stick becomes visible at the same moment.
     */
    val event = Signal<Event>()


    /**
     * Forces a non-looping main animation and adds its remaining time to elapsedTime, so several
     * calls in a row give the total script length; checkNotNull throws if no entry is returned.
     */
    private fun playScriptAnimation(name: String): SpineTrackEntry {
        val te = checkNotNull(setMainAnimation(name, false, true))
        elapsedTime += te.getTrackRemainingTime()
        return te
    }

    /**
     * Iso-space start of the current scripted path, taken from worldToIso of the start position in
     * 1002, 1004, 1020 and 1021.
     */
    private var anchor = Vector2(0f)
    /**
     * Targets for the entrance runs, compared with relativePosition in doTick and converted with
     * worldToIso in setState2.
     */
    private val leftTarget = Vector2(-261f, 410f)
    private val rightTarget = Vector2(154f, 410f)

    // Navigation point indices the dog moves between
    private fun getStateSequence(): Array<Int> {
        // Both arrays have five entries, so chooseNextMove works with indices 0 to 4 and
        // fillPendingCommands reads index 4 as the far end.
        return if (runStart) arrayOf(15, 11, 29, 30, 31) else arrayOf(5, 0, 23, 1, 21)
    }


    /**
     * Direction 2 means towards a higher index and 1 towards a lower one; the loops redraw until
     * the index lies on the wanted side, and at an end of the sequence the last branch accepts any
     * other index. Example: curIndex 1, moveDir 2 gives 2, 3 or 4 with no turn; curIndex 4,
     * moveDir 2 gives 0 to 3, nextDir 1, and a turn is queued first.
     */
    private fun chooseNextMove(curIndex: Int, moveDir: Int, random: Random): Pair<Int, Int> {
        var index: Int
        if (moveDir == 2 && curIndex < getStateSequence().size - 1) {
            while (true) {
                index = random.nextInt(getStateSequence().size)
                if (index > curIndex) break
            }
        } else if (moveDir == 1 && curIndex > 0) {
            while (true) {
                index = random.nextInt(getStateSequence().size)
                if (index < curIndex) break
            }
        } else {
            while (true) {
                index = random.nextInt(getStateSequence().size)
                if (index != curIndex) break
            }
        }

        val nextDir = if (index > curIndex) 2 else 1
        if (nextDir != moveDir) {
            // The turn argument has the same form that setState2 compares with the current
            // direction, so the turn is skipped there when the dog already faces that way.
            pendingCommands.add(Pair(1000, (Orientation.getSign(nextDir) + 1) / 2))
        }


        // Weights sum to 9.75; value 0 has no branch below, so that pick queues only the move.
        val chooser = WeightedChooser(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1.5f, 2),
                Pair(0.75f, 3),
                Pair(0.5f, 4),
                Pair(0.5f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(1.5f, 8)
            )
        )
        // Idle actions are queued before the move, so the dog turns, idles and then walks to the
        // chosen point.
        when (chooser.pick()) {
            1 -> {
                pendingCommands.add(Pair(1009, 0))
                pendingCommands.add(Pair(4, random.nextInt(100, 5000)))
                pendingCommands.add(Pair(1010, 0))
                pendingCommands.add(Pair(4, random.nextInt(100, 4000)))
            }

            2 -> {
                pendingCommands.add(Pair(1009, 0))
                pendingCommands.add(Pair(4, random.nextInt(100, 3000)))
                pendingCommands.add(Pair(1018, 0))
                pendingCommands.add(Pair(4, random.nextInt(100, 8000)))
            }

            3 -> {
                // r is 0, 1 or 2: plain digging, active digging, or both in that order.
                val r = random.nextInt(3)
                if (r == 0) {
                    pendingCommands.add(Pair(1015, 0))
                } else if (r == 1) {
                    pendingCommands.add(Pair(1016, 0))
                } else if (r == 2) {
                    pendingCommands.add(Pair(1015, 0))
                    pendingCommands.add(Pair(1016, 0))
                }
            }

            4 -> {
                pendingCommands.add(Pair(1009, 0))
                pendingCommands.add(Pair(4, random.nextInt(100, 5000)))
                pendingCommands.add(Pair(1017, 0))
                pendingCommands.add(Pair(4, random.nextInt(100, 4000)))
            }

            5 -> {
                pendingCommands.add(Pair(1022, 0))
            }

            6 -> {
                pendingCommands.add(Pair(1024, 0))
            }

            7 -> {
                pendingCommands.add(Pair(1023, 0))
            }

            8 -> {
                pendingCommands.add(Pair(1009, 0))
                pendingCommands.add(Pair(4, random.nextInt(5000, 8000)))
            }
        }
        // The move is queued last, after any idle; its argument is the navigation point index from
        // the sequence.
        pendingCommands.add(Pair(1, getStateSequence()[index]))
        return Pair(index, nextDir)
    }

    /**
     * Picks tail and head overlay tracks only when the main track entry actually changed, so
     * repeated calls with the same entry leave the overlays alone.
     */
    override fun setMainAnimation(name: String, loop: Boolean, force: Boolean): SpineTrackEntry? {
        val lastTrack = mainTrackEntry
        val res = super.setMainAnimation(name, loop, force)
        if (lastTrack != mainTrackEntry) {
            val bodyTailOptions = listOf(
                "walk/tail_1",
                "walk/tail_2"
            )
            // While the stick is shown, the only head overlay offered is the one holding it.
            val bodyHeadOptions = if (stickVisible) listOf("walk/head_stick") else listOf(
                "walk/head_1",
                "walk/head_2"
            )
            if (mainAnimationName == "walk/default" || mainAnimationName == "run/default" || mainAnimationName == "run/start") {
                // Overlays use the unseeded Random.Default, so they differ between runs even when
                // the seeded plan from fillPendingCommands repeats.
                setTrackAnimation(0, bodyTailOptions.random(Random.Default), true, false)
                setTrackAnimation(1, bodyHeadOptions.random(Random.Default), true, false)
            } else if (mainAnimationName == "run/end") {
                // For run/end, track 0 gets the stick-holding head when the stick is shown, and
                // track 1 is always cleared.
                if (stickVisible) {
                    setTrackAnimation(0, "walk/head_stick", true, false)
                }
                clearTrackAnimation(1)
            } else if (mainAnimationName.startsWith("idle/")) {
                clearTrackAnimation(1, 0.3f)
                setTrackAnimation(0, bodyTailOptions.random(Random.Default), true, false)
            } else if (mainAnimationName == "jump/default") {
                // Jump and turn clear both overlays with short fades or none, so the main
                // animation plays alone.
                clearTrackAnimation(0, 0.2f)
                clearTrackAnimation(1, 0.1f)
            }else if (mainAnimationName == "walk/turn") {
                clearTrackAnimation(0, 0.2f)
                clearTrackAnimation(1)
            }else if (mainAnimationName == "run/turn") {
                clearTrackAnimation(0)
                clearTrackAnimation(1)
            } else {
                clearTrackAnimation(1)
            }
        }
        return res
    }

    override fun doStart() {
        // The dog starts hidden (alpha 0); states 1000, 1002, 1006 and 1020 make it visible again.
        mirrorDirection = false
        spineObject.state.clearTracks()

        spineObject.skeleton.setSkin("")
        spineObject.skeleton.setToSetupPose()

        spineObject.setAlpha(0f)
        // The size argument is divided by the actor's scale so the stick size does not follow the
        // actor's scale.
        addAttachment("Stick/stick", "Stick/stick", 0.3f / actor.scale, -20f, 0f, 0f, "stick")

        pendingCommands.clear()
        // Cleared first so a restart never keeps the previous plan; the step command always runs
        // before the entrance.
        pendingCommands.add(Pair(4, step))

        if (mode == 0) {
            pendingCommands.add(Pair(1002, 0))
            pendingCommands.add(Pair(1003, 0))
            pendingCommands.add(Pair(1004, 0))
        } else if (mode == 1) {
            pendingCommands.add(Pair(1020, 0))
            pendingCommands.add(Pair(1003, 0))
            pendingCommands.add(Pair(1021, 0))
            pendingCommands.add(Pair(1, 5))
            pendingCommands.add(Pair(1000, 1))
        } else if (mode == 2) {
            // Modes 2 and 4 start at the right screen edge converted to local coordinates, then
            // shift 100 further right but never left of the given point.
            val p = PointF2(landscapeView.context.renderer.width, 0f)
            val leftEdge = navigation.getPoint(0).position.x
            actor.worldZ = navigation.getPoint(24).position.y
            actor.screenX = container3.globalToLocal(p, p).x
            actor.worldX += 100
            actor.worldX = Math.max(actor.worldX, leftEdge)
            direction = 1
            updateDirection()

            moveMode = "run"
            speed = getRunSpeed()
            pendingCommands.add(Pair(1, 5))
            pendingCommands.add(Pair(1000, 1))
        } else if (mode == 3) {
            // Mode 3 mirrors that from the left edge, capped at point 1, then runs to the last
            // point, turns, runs to the first point and turns again.
            val p = PointF2(0f, 0f)
            val rightEdge = navigation.getPoint(1).position.x
            actor.worldZ = navigation.getPoint(24).position.y
            actor.screenX = container3.globalToLocal(p, p).x
            actor.worldX -= 100
            actor.worldX = Math.min(actor.worldX, rightEdge)
            direction = 2
            updateDirection()

            moveMode = "run"
            speed = getRunSpeed()
            pendingCommands.add(Pair(1, getStateSequence().last()))
            pendingCommands.add(Pair(1000, 0))
            pendingCommands.add(Pair(1, getStateSequence().first()))
            pendingCommands.add(Pair(1000, 1))
        } else if (mode == 4) {
            // runStart is set before any getStateSequence call here, so mode 4 positions itself on
            // the alternative point set (left edge at point 11, depth of point 31) and runs to
            // point 15.
            runStart = true
            val p = PointF2(landscapeView.context.renderer.width, 0f)
            val leftEdge = navigation.getPoint(getStateSequence()[1]).position.x
            actor.worldZ = navigation.getPoint(getStateSequence()[4]).position.y
            actor.screenX = container3.globalToLocal(p, p).x
            actor.worldX += 100
            actor.worldX = Math.max(actor.worldX, leftEdge)
            direction = 1
            updateDirection()

            moveMode = "run"
            speed = getRunSpeed()
            pendingCommands.add(Pair(1, getStateSequence()[0]))
            pendingCommands.add(Pair(1000, 1))
        }

        // Called after the queue is built, so the base start sees the entrance commands.
        super.doStart()
    }

    override fun doTick(time: Long) {
        super.doTick(time)
        // time is multiplied by 0.001 to get dt, so speeds below are per 1000 units of time.
        val dt = time * 0.001f

        when (state2) {
            1002 -> {
                // phase and eased are computed here but the move uses only the straight heading to
                // leftTarget and the animation's own speed; the state ends when the main animation
                // completes.
                val phase = turnTime * speedScale / elapsedTime
                val eased = EasingFunctions.ease(phase)
                // The difference is normalised to length 1 and scaled by dt times getCurrentSpeed,
                // so the step length comes from the entrance animation speeds in getCurrentSpeed.
                var d = leftTarget.minus(relativePosition)
                d.setLength(1f)
                d = d.mul(dt * getCurrentSpeed())
                actor.worldX += d.x
                actor.worldZ += d.y
                val te = mainTrackEntry
                if (te != null && te.isComplete()) {
                    setState2(STATE_THINKING)
                }

            }

            1003 -> {
                turnTime += dt
                // phase reaches 1 when turnTime times speedScale equals elapsedTime, the summed
                // length of the passive movement animation.
                val phase = turnTime * speedScale / elapsedTime
                val eased = EasingFunctions.ease(phase)
                if (eased >= 1f) {
                    setState2(STATE_THINKING)
                }
            }

            1020 -> {
                val phase = turnTime * speedScale / elapsedTime
                val eased = EasingFunctions.ease(phase)
                var d = rightTarget.minus(relativePosition)
                d.setLength(1f)
                d = d.mul(dt * getCurrentSpeed())
                actor.worldX += d.x
                actor.worldZ += d.y
                val te = mainTrackEntry
                if (te != null && te.isComplete()) {
                    setState2(STATE_THINKING)
                }

            }

            // Curved move in iso space from anchor to point 23: x follows eased^1.9 and y follows
            // eased^2, so x leads. Example at eased 0.5: x has covered about 0.268 of its distance
            // and y 0.25.
            1021 -> {
                turnTime += dt
                val phase = turnTime * speedScale / elapsedTime
                val eased = EasingFunctions.ease(phase)
                val v2 = worldToIso(navigation.getPoint(23).position)
                val x = anchor.x
                val y = anchor.y
                val v3 = isoToWorld(Vector2(x + (v2.x - x) * eased.pow(1.9f), y + (v2.y - y) * (eased * eased))).copy()
                actor.worldX = v3.x
                actor.worldZ = v3.y
                if (eased >= 1f) {
                    setState2(STATE_THINKING)
                    direction = 1
                    // At the end the dog faces direction 1 and gets a sideways push of -140, the
                    // mirror of state 1004's direction 2 and +140.
                    forceVector = Vec3(-140f, 0f, 0f)
                }

            }


            // Same curve as 1021 but towards point 0, used by mode 0's entrance.
            1004 -> {
                turnTime += dt
                val phase = turnTime * speedScale / elapsedTime
                val eased = EasingFunctions.ease(phase)
                val v2 = worldToIso(navigation.getPoint(0).position)
                val x = anchor.x
                val y = anchor.y
                val v3 = isoToWorld(Vector2(x + (v2.x - x) * eased.pow(1.9f), y + (v2.y - y) * (eased * eased))).copy()
                actor.worldX = v3.x
                actor.worldZ = v3.y
                if (eased >= 1f) {
                    setState2(STATE_THINKING)
                    direction = 2
                    forceVector = Vec3(140f, 0f, 0f)
                }

            }

            1007 -> {
                // Direction 2 gives a positive x force and direction 1 a negative one; the jump
                // pushes towards 200 with a minimum distance of 2.
                val targetDir = if (direction == 2) 1f else -1f
                applyForce(Vector2(targetDir * 200f, 0f), 2f, dt)
                val te = mainTrackEntry
                if (te != null && te.isComplete()) {
                    setState2(STATE_THINKING)
                }
                val entry = spineObject.state.getCurrent(0)
                if (entry != null && entry.animationName == "jump/default" && jumpPending) {
                    // Progress is trackTime over the entry's full length, 0 at the start and 1 at
                    // the end; jumpPending is cleared so the event and stick reveal happen once
                    // per jump.
                    val progress = entry.getTrackTime() / (entry.getTrackTime() + entry.getTrackRemainingTime())
                    if (progress >= 0.5f) {
                        event.dispatch()
                        jumpPending = false
                        setStickVisible(true)
                    }
                }

            }

            1008, 1009, 1010, 1011, 1014, 1022, 1023, 1024, 1015, 1016, 1017, 1018 -> {
                val targetDir = if (direction == 2) 1f else -1f
                val spd = getCurrentSpeed()
                // While the current animation moves the dog, the minimum distance is
                // getMinDistance (2); when the speed is 0 it is 4.
                val minDist = if (spd > 0f) getMinDistance() else 4f
                applyForce(Vector2(targetDir * spd, 0f), minDist, dt)
                val entry = mainTrackEntry
                if (entry != null && entry.isComplete()) {
                    setState2(STATE_THINKING)
                }

            }

            1005, 1019 -> {
                val targetDir = if (direction == 2) 1f else -1f
                // Uses the speed field, not getCurrentSpeed: walk speed after 1005 sets it.
                applyForce(Vector2(targetDir * speed, 0f), 4f, dt)
                val entry = mainTrackEntry
                if (entry != null && entry.isComplete()) {
                    setState2(STATE_THINKING)
                }

            }

            1006 -> {
                val targetDir = if (direction == 2) 1f else -1f
                applyForce(Vector2(targetDir * speed, 0f), 2f, dt)
                val entry = mainTrackEntry
                if (entry != null && entry.isComplete()) {
                    setState2(STATE_THINKING)
                }

            }

            // Waits for the turn animation to finish before changing direction, so the sprite
            // flips only once the turn has played out.
            1000 -> {
                val entry = mainTrackEntry
                if (entry != null && entry.isComplete()) {
                    direction = Orientation.toRotation(direction)
                    // After turning, a quarter of the current speed pushes along the new facing;
                    // at run speed 220 that is 55.
                    forceVector = Vec3(speed * 0.25f * Orientation.getSign(direction), 0f, 0f)
                    updateDirection()
                    setState2(STATE_THINKING)
                }

            }
        }
    }


    override fun fillPendingCommands() {
        // Seeded from App.getRandomSeed(), so the same seed gives the same wander plan.
        val random = Random(App.getRandomSeed())
        val _states = getStateSequence()

        pendingCommands.add(Pair(1005, 0))

        // nextInt's upper bound is exclusive, so there are 5 to 9 moves, starting from index 1 and
        // heading towards higher indices.
        val cycles = random.nextInt(5, 10)
        var curStateIndex = 1
        var moveDir = 2
        for (cycle in 0 until cycles) {
            val next = chooseNextMove(curStateIndex, moveDir, random)
            curStateIndex = next.first
            moveDir = next.second
        }
        // With runStart the dog turns to argument 1 if it is heading towards lower indices, then
        // runs to point 32; otherwise it runs to the far end of the sequence in its current
        // direction, unless already there, then to point 22 or 24.
        if (runStart){
            if (moveDir == 1){
                pendingCommands.add(Pair(1000, 1))
            }
            pendingCommands.add(Pair(1006, 0))
            pendingCommands.add(Pair(1, 32))
        } else {
            pendingCommands.add(Pair(1006, 0))
            if (moveDir == 2) {
                if (curStateIndex < 4) {
                    pendingCommands.add(Pair(1, _states[4]))
                }
                pendingCommands.add(Pair(1, 22))
            } else {
                if (curStateIndex > 0) {
                    pendingCommands.add(Pair(1, _states[0]))
                }
                pendingCommands.add(Pair(1, 24))
            }
        }
        // Command 5 ends every generated plan.
        pendingCommands.add(Pair(5, 0))
    }

    override fun getCurrentSpeed(): Float {
        val current = spineObject.state.getCurrent(0)
        // Speed overrides keyed by the animation on spine track 0; any other name, or no entry,
        // falls back to the base speed.
        val speed = current?.animationName?.let {
            when (it) {
                "entrance_script/walking", "entrance_script/start_run", "entrance_script/end_run", "entrance_script/run" -> 40f
                "entrance_script/turn_walking_start" -> {
                    val entry = current!!
                    // Decays linearly from 40 to 0 over the animation; halfway through the speed
                    // is 20.
                    40f * (1f - entry.getTrackTime() / (entry.getTrackTime() + entry.getTrackRemainingTime()))
                }
                "run/end" -> getWalkSpeed()
                "idle/sniffing" -> getWalkSpeed() * 0.8f
                "idle/shakes_off" -> {
                    val entry = current!!
                    val progress = entry.getTrackTime() / (entry.getTrackTime() + entry.getTrackRemainingTime())
                    // Holds still while shaking and moves at walk speed (100) only after 82% of
                    // the animation.
                    if (progress > 0.82f) getWalkSpeed() else 0f
                }
                else -> null
            }
        }
        return speed ?: super.getCurrentSpeed()
    }

    override fun getWalkSpeed(): Float {
        // Speeds are in the same units as forceVector; setState2 switches the speed field between
        // walk (100) and run (220).
        return 100f
    }

    override fun getWalkTurnSpeed(): Float {
        return 1f
    }

    override fun getRunSpeed(): Float {
        return 220f
    }

    override fun getRunTurnSpeed(): Float {
        return 1f
    }

    override fun getScaleLimit(): Float {
        return 1f
    }

    override fun getMinDistance(): Float {
        return 2f
    }
    /**
     * Crossfade seconds between main animations; the first matching rule wins, so idle/seat to
     * jump/default gives 0.5 before the general idle-to-jump rule (0.3) is reached, and overlay
     * names as next get 0.5 whatever cur is.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn"){
            return 0f
        } else if (cur == "run/default" && next == "run/turn"){
            return 0.1f
        } else if (cur == "idle/seat" && next == "jump/default"){
            return 0.5f
        } else if (cur == "idle/sniffing" && next == "walk/default"){
            return 0.1f
        } else if (cur.startsWith("idle/") && next == "jump/default"){
            return 0.3f
        } else if (cur.startsWith("idle/") && next == "run/start"){
            return 0.3f
        } else if (cur.startsWith("idle/") && next == "walk/default"){
            return 0.7f
        } else if (cur == "jump/default" && next == "run/end"){
            return 0.2f
        } else if (next == "walk/head_1"){
            return 0.5f
        } else if (next == "walk/head_2"){
            return 0.5f
        } else if (next == "walk/tail_1"){
            return 0.5f
        } else if (next == "walk/tail_2"){
            return 0.5f
        } else
            return 0f
    }

    override fun setState2(id: Int, arg: Int) {
        if (isDebug){
            Log2.log("===${actor.name}.setState(${getStateName(id)}, $arg)")
        }
        // Ids below 1000 go to the base class unchanged; stateArg and jumpPending are not touched
        // here for them.
        if (id < 1000){
            super.setState2(id, arg)
            return
        }
        setStateValue(id)
        stateArg = arg
        // Entering any state from 1000 up clears jumpPending, so only 1007 can leave it set.
        jumpPending = false
        when (state2) {
            1000 -> {
                // Already facing the requested side: the turn is skipped and the next command runs
                // at once.
                if (arg == (Orientation.getSign(direction) + 1) / 2){
                    setState2(STATE_THINKING)
                } else {
                    spineObject.setAlpha(1f)
                    // The stick is hidden whenever a turn actually plays.
                    setStickVisible(false)
                    setMainAnimation("$moveMode/turn", false)
                }
            }

            1002 -> {
                // Mode 0 entrance: starts at point 10 facing direction 2 and chains the scripted
                // run, walk and turn animations, with elapsedTime as their total length.
                var d = navigation.getPoint(10).position
                actor.worldX = d.x
                actor.worldZ = d.y
                direction = 2
                updateDirection()

                moveMode = "run"
                speed = getRunSpeed()
                spineObject.setAlpha(1f)

                elapsedTime = 0f
                turnTime = 0f
                playScriptAnimation("entrance_script/start_run")
                for (i in 0..3) {
                    playScriptAnimation("entrance_script/run")
                }
                playScriptAnimation("entrance_script/end_run")
                for (i in 0..7) {
                    playScriptAnimation("entrance_script/walking")
                }
                playScriptAnimation("entrance_script/turn_walking_start")
                anchor = worldToIso(navigation.getPoint(10).position)
                val v = worldToIso(leftTarget)
                // Iso velocity that covers anchor to leftTarget in elapsedTime divided by
                // speedScale. Example: a distance of 200, elapsedTime 10 and speedScale 2 give 200
                // / 5 = 40.
                scriptVelocity.set(v.minus(anchor).div(elapsedTime / (speedScale)))
            }



            1003 -> {
                elapsedTime = 0f
                turnTime = 0f

                // Timing is reset first, so doTick's 1003 phase spans only this animation.
                playScriptAnimation("entrance_script/turn_walking_passive_movement")

            }

            1004 -> {

                elapsedTime = 0f
                turnTime = 0f
                val lastPos = Vector2(actor.worldX, actor.worldZ)
                // The curve in doTick starts from wherever the dog is when this state begins;
                // elapsedTime covers both animations.
                anchor = worldToIso(lastPos)

                playScriptAnimation("entrance_script/turn_walking_end")
                playScriptAnimation("entrance_script/turn_start_run_profile")
            }

            1005 -> {
                // Forced run/end, then walk mode, so 1005's doTick pushes at walk speed.
                setMainAnimation("run/end", false, true)
                moveMode = "walk"
                speed = getWalkSpeed()
            }

            1006 -> {
                spineObject.setAlpha(1f)
                moveMode = "run"
                speed = getRunSpeed()
                // Not forced, unlike most states here.
                setMainAnimation("run/start", false, false)
            }

            1007 -> {
                setMainAnimation("jump/default", false, true)
                // Lets doTick dispatch event at mid-jump.
                jumpPending = true
            }

            1008 -> {
                setMainAnimation("idle/peeing", false, true)
            }

            1009 -> {
                setMainAnimation("idle/seat", false, true)
            }

            1010 -> {
                setMainAnimation("idle/scratching_behind_the_ear", false, true)
            }

            1011 -> {
                // forceVector is zeroed for getting up, making friends, howling and lying down;
                // the other idles keep it.
                forceVector = Vec3(0f)
                setMainAnimation("idle/getting_up", false, true)
            }

            1014 -> {
                forceVector = Vec3(0f)
                setMainAnimation("idle/be_friends", false, true)
            }

            1015 -> {
                setMainAnimation("idle/digs", false, true)
            }

            1016 -> {
                setMainAnimation("idle/digs_active", false, true)
            }

            1017 -> {
                forceVector = Vec3(0f)
                setMainAnimation("idle/howls", false, true)
            }

            1018 -> {
                forceVector = Vec3(0f)
                setMainAnimation("idle/lie_down", false, true)
            }

            1019 -> {
                setMainAnimation("idle/walking_on_hind_legs", false, true)
            }

            1020 -> {
                // Mode 1 entrance, mirroring 1002: starts 150 left of point 11 facing direction 1,
                // with five run loops instead of four, aimed at rightTarget.
                var d = navigation.getPoint(11).position
                d = d.minus(Vector2(150f, 0f))
                actor.worldX = d.x
                actor.worldZ = d.y
                direction = 1
                updateDirection()

                moveMode = "run"
                speed = getRunSpeed()
                spineObject.setAlpha(1f)

                elapsedTime = 0f
                turnTime = 0f
                playScriptAnimation("entrance_script/start_run")
                for (i in 0..4) {
                    playScriptAnimation("entrance_script/run")
                }
                playScriptAnimation("entrance_script/end_run")
                for (i in 0..7) {
                    playScriptAnimation("entrance_script/walking")
                }
                playScriptAnimation("entrance_script/turn_walking_start")
                anchor = worldToIso(d)
                val v = worldToIso(rightTarget)
                scriptVelocity.set(v.minus(anchor).div(elapsedTime / (speedScale)))
            }



            1021 -> {
                elapsedTime = 0f
                turnTime = 0f
                val lastPos = Vector2(actor.worldX, actor.worldZ)
                anchor = worldToIso(lastPos)

                playScriptAnimation("entrance_script/turn_walking_end")
                playScriptAnimation("entrance_script/turn_start_run_profile")
            }
            1022 -> {
                setMainAnimation("idle/barks", false, true)
            }
            1023 -> {
                setMainAnimation("idle/shakes_off", false, true)
            }
            1024 -> {
                setMainAnimation("idle/sniffing", false, true)
            }

            1025 -> {
                // doTick has no case for 1025, so the dog stays in it until the queue or an
                // outside call changes state.
                finished = true
            }
        }
    }

    /**
     * Does nothing unless a queueAction or startWith plan is active; finished keeps its value.
     */
    fun resetPending() {
        if (!pending){
            return
        }
        pending = false
        setStickVisible(false)
        pendingCommands.clear()
        setState2(STATE_THINKING)
    }
    /**
     * Replaces any queued plan with a jump followed by the return to walking. setState2(STATE_THINKING) makes
     * the new queue take effect immediately.
     */
    fun jumpAway(){
        pendingCommands.clear()
        pendingCommands.add(Pair(4, 1600))
        pendingCommands.add(Pair(1007, 0))
        pendingCommands.add(Pair(1005, 0))
        setState2(STATE_THINKING)
    }

    /**
     * Appends without clearing or restarting: both arguments are used as arguments of command 1,
     * with a turn to 0 before the run and a turn to 1 after, then run end, sit and 1025, which
     * sets finished.
     */
    fun queueAction(speed: Int, action: Int) {
        pending = true
        finished = false

        pendingCommands.add(Pair(1, action))
        pendingCommands.add(Pair(1000, 0))
        pendingCommands.add(Pair(1006, 0))
        pendingCommands.add(Pair(1, speed))
        pendingCommands.add(Pair(1000, 1))
        pendingCommands.add(Pair(1005, 0))
        pendingCommands.add(Pair(1009, 0))
        pendingCommands.add(Pair(1025, 0))
    }

    /**
     * Unlike queueAction, this drops the current queue and starts at once via setState2(STATE_THINKING).
     */
    fun startWith(action: Int) {
        pending = true
        finished = false

        pendingCommands.clear()
        // Unlike queueAction there is no first move and turn; the dog runs straight to action.
        pendingCommands.add(Pair(1006, 0))
        pendingCommands.add(Pair(1, action))
        pendingCommands.add(Pair(1000, 1))
        pendingCommands.add(Pair(1005, 0))
        pendingCommands.add(Pair(1009, 0))
        pendingCommands.add(Pair(1025, 0))
        setState2(STATE_THINKING)
    }

    /**
     * Only acts while the stick is shown: plays the throwing head on track 1 and hides the stick
     * on the listener event whose eventType is 3.
     */
    fun attachStickListener(){
        if (stickVisible) {
            var te = setTrackAnimation(1, "walk/head_stick_throwing", false, false)
            te.setListener(object : SpineAnimationStateListener() {
                override fun onEvent(state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, name: String) {
                    if (eventType == 3) {
                        setStickVisible(false)
                    }
                }
            })
        }

    }

    fun setStickVisible(visible: Boolean) {
        stickVisible = visible
        // Only the fourth value changes with visibility; stickVisible also steers the head overlay
        // chosen at the next main animation change.
        spineObject.setSlotColorTransform(
            "Stick/stick", floatArrayOf(1f, 1f, 1f, (if (visible) 1f else 0f), 0f, 0f, 0f, 0f)
        )
    }

    fun setStep(v: Int){
        step = v
    }

    companion object
}
