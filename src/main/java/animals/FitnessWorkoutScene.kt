/*
 * Scripts a creature's workout scene. When the scene starts, the creature is placed and a queue of
 * numbered commands is built. The constructor's variant picks which workout routine is inserted
 * into that queue. applyState turns each workout code into a Spine animation. doTick then waits
 * for that animation to finish, or, during the moon walk, slides the creature along a 70-unit
 * stretch in step with the animation's progress.
 */
package animals

import app.common.App
import app.gl.Vector2
import app.util.EasingFunctions
import creature.WalkingCreatureActor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

/**
 * The variant argument is only read in doStart: 0 queues the basic routine, 1 the long mixed
 * routine and 2 the lotos routine and allows the optional headstand pair. Any other value queues
 * no workout block.
 */
class FitnessWorkoutScene(sceneContext: FishermanScript?, obj: WalkingCreatureActor, private val variant: Int): SpineWalkController(
    sceneContext, obj) {
    /**
     * All workout state codes lie between 2000 and 2022, so doTick can send every lower state to
     * the base controller with a single comparison. The values are not in declaration order; for
     * example, SUPPORT_* sits between PRESS_UP_MOVE and BASIC_WORKOUT_1.
     */
    companion object {
        private const val PRESS_UP_START = 2000
        private const val PRESS_UP_MOVE = 2002
        private const val PRESS_UP_FINISH = 2001
        private const val BREATH = 2003
        private const val BASIC_WORKOUT_1 = 2007
        private const val BASIC_WORKOUT_2 = 2008
        private const val BASIC_WORKOUT_3 = 2009
        private const val BASIC_WORKOUT_4 = 2010
        private const val STRETCH_ARMS = 2011
        private const val HANDS_FORWARD = 2012
        private const val CHANGE_DIRECTION = 2013
        private const val MOON_WALK = 2014
        private const val MOON_WALK_BACK = 2015
        private const val SUPPORT_START = 2004
        private const val SUPPORT_MOVE = 2005
        private const val SUPPORT_FINISH = 2006
        private const val LOTOS_START = 2016
        private const val LOTOS_MOVE = 2017
        private const val LOTOS_FINISH = 2018
        private const val LOTOS_FACE_START = 2019
        private const val LOTOS_FACE_MOVE = 2020
        private const val LOTOS_FACE_MOVE_LEVITATE = 2021
        private const val LOTOS_FACE_FINISH = 2022
    }

    /**
     * Set from outside through setTrackOffset and used as the second value of the first command
     * doStart queues. doStart resets it to 0 afterwards, so a value only affects the next start.
     */
    private var trackOffset: Int = 0

    /**
     * Holds the moon-walk track so that doTick can read its progress. It is only assigned in the
     * MOON_WALK and MOON_WALK_BACK branches, before state takes those values, so doTick never
     * reads it uninitialised.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry

    /**
     * Queues all six exercises in a random order, because take(6) of a shuffled 0..5 keeps every
     * element. The whole block ends with one BREATH.
     */
    private fun addFirstWorkouts() {
        val rand = Random(App.randomSeed())
        // The order comes from shuffled() with the default random source, while the repeat counts
        // below come from rand.
        for (i in (0..5).shuffled().take(6)) {
            when (i) {
                0 -> {
                    cmdQueue.add(Triple(4, PRESS_UP_START, 0))
                    // nextInt's upper bound is exclusive, so the push-up middle repeats 3 to 6
                    // times between its start and finish.
                    for (i in 1..rand.nextInt(3, 7)) cmdQueue.add(
                        Triple(
                            4,
                            PRESS_UP_MOVE,
                            0
                        )
                    )
                    cmdQueue.add(Triple(4, PRESS_UP_FINISH, 0))
                }
                1 -> {
                    cmdQueue.add(Triple(4, SUPPORT_START, 0))
                    // Plank holds repeat 2 to 5 times.
                    for (i in 1..rand.nextInt(2, 6)) cmdQueue.add(
                        Triple(
                            4,
                            SUPPORT_MOVE,
                            0
                        )
                    )
                    cmdQueue.add(Triple(4, SUPPORT_FINISH, 0))
                }
                2 -> cmdQueue.add(Triple(4, STRETCH_ARMS, 0))
                3 -> {
                    // nextInt(2, 3) can only return 2, so HANDS_FORWARD is always queued twice.
                    for (i in 1..rand.nextInt(2, 3)) cmdQueue.add(
                        Triple(
                            4,
                            HANDS_FORWARD,
                            0
                        )
                    )
                }
                4 -> cmdQueue.add(Triple(4, CHANGE_DIRECTION, 0))
                5 -> {
                    // The forward and back moon walks are queued as a pair, so the creature
                    // returns to where it started along x.
                    cmdQueue.add(Triple(4, MOON_WALK, 0))
                    cmdQueue.add(Triple(4, MOON_WALK_BACK, 0))
                }
            }

        }
        cmdQueue.add(Triple(4, BREATH, 0))
    }

    /**
     * Picks two different basic workouts out of four, in random order, then adds a BREATH.
     */
    private fun addBasicWorkouts() {
        for (i in (0..3).shuffled().take(2)) {
            when (i) {
                0 -> cmdQueue.add(Triple(4, BASIC_WORKOUT_1, 0))
                1 -> cmdQueue.add(Triple(4, BASIC_WORKOUT_2, 0))
                2 -> cmdQueue.add(Triple(4, BASIC_WORKOUT_3, 0))
                3 -> cmdQueue.add(Triple(4, BASIC_WORKOUT_4, 0))
            }
        }
        cmdQueue.add(Triple(4, BREATH, 0))
    }

    /**
     * Queues both lotos routines in random order, with no closing BREATH. The face routine has 3
     * or 4 idle loops and a 50% chance of one levitation loop before its finish.
     */
    private fun addLotosWorkouts() {
        val rand = Random(App.randomSeed())
        for (i in (0..1).shuffled().take(2)) {
            when (i) {
                0 -> {
                    cmdQueue.add(Triple(4, LOTOS_START, 0))
                    cmdQueue.add(Triple(4, LOTOS_MOVE, 0))
                    cmdQueue.add(Triple(4, LOTOS_FINISH, 0))
                }
                1 -> {
                    cmdQueue.add(Triple(4, LOTOS_FACE_START, 0))
                    for (i in 1..rand.nextInt(3, 5)) cmdQueue.add(Triple(4, LOTOS_FACE_MOVE, 0))
                    if (rand.nextBoolean()) cmdQueue.add(Triple(4, LOTOS_FACE_MOVE_LEVITATE, 0))
                    cmdQueue.add(Triple(4, LOTOS_FACE_FINISH, 0))
                }
            }
        }
    }

    /**
     * The base controller handles the state first. Each workout branch then starts its animation
     * and writes this.state last, so a branch can still read the previous state before it is
     * overwritten.
     */
    override fun applyState(state: Int, param: Int) {
        super.applyState(state, param)
        when (state) {
            PRESS_UP_START -> {
                playBaseAnim("fitnes/press_start", false)
                // Start states and single exercises set velocity to zero. The MOVE and FINISH
                // states that follow a START leave velocity as it is.
                velocity = Vector2(0.0f)
                this.state = state
            }
            PRESS_UP_FINISH -> {
                playBaseAnim("fitnes/press_finish", false, true)
                this.state = state
            }
            PRESS_UP_MOVE -> {
                playBaseAnim("fitnes/press_anmation", false, true)
                this.state = state
            }
            BREATH -> {
                playBaseAnim("fitnes/breath_after_workout", false, true)
                velocity = Vector2(0.0f)
                this.state = state
            }
            BASIC_WORKOUT_1 -> {
                playBaseAnim("fitnes/workout_1", false)
                velocity = Vector2(0.0f)
                this.state = state
            }
            BASIC_WORKOUT_2 -> {
                playBaseAnim("fitnes/workout_2", false)
                velocity = Vector2(0.0f)
                this.state = state
            }
            BASIC_WORKOUT_3 -> {
                playBaseAnim("fitnes/workout_3", false)
                velocity = Vector2(0.0f)
                this.state = state
            }
            BASIC_WORKOUT_4 -> {
                playBaseAnim("fitnes/workout_4", false)
                velocity = Vector2(0.0f)
                this.state = state
            }
            STRETCH_ARMS -> {
                playBaseAnim("fitnes/slopes", false)
                velocity = Vector2(0.0f)
                this.state = state
            }
            HANDS_FORWARD -> {
                // The third argument is true only when the previous state was also HANDS_FORWARD,
                // so the second of the two queued repeats plays differently from the first.
                playBaseAnim("fitnes/wheel", false, this.state == HANDS_FORWARD)
                velocity = Vector2(0.0f)
                this.state = state
            }
            CHANGE_DIRECTION -> {
                playBaseAnim("fitnes/sit_up1", false)
                velocity = Vector2(0.0f)
                this.state = state
            }
            MOON_WALK -> {
                // Two tracks start together: the moon-walk track, which drives movement in doTick,
                // and a rotation track. The rotation track's listener ends the state.
                trackMoonwalk = playBaseAnim("fitnes/moon_walk", false)
                val t = playBaseAnim("rotation/rotation", false, true)
                t.setListener(object : SpineAnimationStateListener() {
                    override fun onEvent(state: SpineAnimationState, eventId: Int, entry: SpineTrackEntry, name: String) {
                        // Event 3 on the rotation track sets direction to 2, mirrors the skeleton
                        // by setting scaleX to -1 and calls applyState(4). This is the only way
                        // this state ends, because doTick's completion check does not cover
                        // MOON_WALK.
                        if (eventId == 3) {
                            direction = 2
                            spine.skeleton.scaleX = if (direction == 1) 1.0f else -1.0f
                            applyState(4)
                        }
                    }
                })
                velocity = Vector2(0.0f)
                this.state = state
            }
            MOON_WALK_BACK -> {
                trackMoonwalk = playBaseAnim("fitnes/moon_walk", false, true)
                val t = playBaseAnim("rotation/rotation", false, true)
                t.setListener(object : SpineAnimationStateListener() {
                    override fun onEvent(state: SpineAnimationState, eventId: Int, entry: SpineTrackEntry, name: String) {
                        if (eventId == 3) {
                            // This mirrors the branch above, but it sets direction back to 1 and
                            // scaleX back to 1.
                            direction = 1
                            spine.skeleton.scaleX = if (direction == 1) 1.0f else -1.0f
                            applyState(4)
                        }
                    }
                })
                this.state = state
            }
            SUPPORT_START -> {
                playBaseAnim("fitnes/workout_plank_start", false)
                velocity = Vector2(0.0f)
                this.state = state
            }
            SUPPORT_MOVE -> {
                playBaseAnim("fitnes/workout_plank_idle", false, true)
                this.state = state
            }
            SUPPORT_FINISH -> {
                playBaseAnim("fitnes/workout_plank_finish", false, true)
                this.state = state
            }
            LOTOS_START -> {
                playBaseAnim("fitnes/lotos_position_start", false)
                velocity = Vector2(0.0f)
                this.state = state
            }
            LOTOS_MOVE -> {
                playBaseAnim("fitnes/lotos_position_idle", false, true)
                this.state = state
            }
            LOTOS_FINISH -> {
                playBaseAnim("fitnes/lotos_position_finish", false, true)
                this.state = state
            }
            LOTOS_FACE_START -> {
                playBaseAnim("fitnes/lotos_face_start", false)
                velocity = Vector2(0.0f)
                this.state = state
            }
            LOTOS_FACE_MOVE -> {
                playBaseAnim("fitnes/lotos_face_idle", false, true)
                this.state = state
            }
            LOTOS_FACE_MOVE_LEVITATE -> {
                playBaseAnim("fitnes/lotos_face_idle_levetation", false, true)
                this.state = state
            }
            LOTOS_FACE_FINISH -> {
                playBaseAnim("fitnes/lotos_face_finish", false, true)
                this.state = state
            }
        }
    }

    /**
     * The press-finish and breath animations map to the rotation animation. Every other walk
     * animation falls back to the base controller's choice.
     */
    override fun getRotationAnim(walkAnim: String, forward: Boolean): String? {
        return when (walkAnim) {
            "fitnes/press_finish", "fitnes/breath_after_workout" -> "rotation/rotation"
            else -> super.getRotationAnim(walkAnim, forward)
        }
    }

    override fun doStart() {
        // The creature starts at world point 2, shifted 2 units along z, with alpha 0. All queue
        // building below happens before super.doStart() runs.
        val startPos = worldData.getPoint(2).position()
        actor.worldX = startPos.x
        actor.worldZ = startPos.y + 2.0f
        spine.alpha = 0f
        val rand = Random(App.randomSeed())

        // This is only possible when variant is 2, and then with a 1-in-2 chance. When it is true,
        // commands are added both before and after the workout block.
        val canHaveHeadStand = variant == 2 && rand.nextInt(2) == 0
        // trackOffset goes first in the queue, ahead of the fixed opening commands.
        cmdQueue.add(Triple(5, trackOffset, 0))
        cmdQueue.add(Triple(4, 12, 0))
        cmdQueue.add(Triple(4, 15, 0))
        cmdQueue.add(Triple(4, 8, 0))

        cmdQueue.add(Triple(4, 1, 9))

        if (canHaveHeadStand) {
            cmdQueue.add(Triple(4, 1, 7))
            cmdQueue.add(Triple(4, 1, 8))
        }

        when (variant) {
            0 -> addBasicWorkouts()
            1 -> addFirstWorkouts()
            2 -> addLotosWorkouts()
        }

        if (canHaveHeadStand) {
            cmdQueue.add(Triple(4, 1, 7))
            cmdQueue.add(
                Triple(
                    4,
                    1,
                    9
                )
            )
        }

        cmdQueue.add(Triple(4, 1, 2))
        cmdQueue.add(
            Triple(
                4,
                7,
                0
            )
        )
        cmdQueue.add(Triple(4, 13, 0))
        // The base start runs only after the queue is complete. trackOffset is then cleared so
        // that a later start without setTrackOffset uses 0.
        super.doStart()
        trackOffset = 0
    }

    /**
     * Codes below PRESS_UP_START belong to the base controller, which keeps full control of those
     * ticks.
     */
    override fun doTick(deltaTime: Long) {
        if (state < PRESS_UP_START) {
            super.doTick(deltaTime)
            return
        }

        when (state) {
            PRESS_UP_START, PRESS_UP_MOVE, PRESS_UP_FINISH, BREATH, BASIC_WORKOUT_1,
            BASIC_WORKOUT_2, BASIC_WORKOUT_3, BASIC_WORKOUT_4, STRETCH_ARMS,
            HANDS_FORWARD, CHANGE_DIRECTION, SUPPORT_START, SUPPORT_MOVE, SUPPORT_FINISH,
            LOTOS_START, LOTOS_MOVE, LOTOS_FINISH, LOTOS_FACE_START, LOTOS_FACE_MOVE,
            LOTOS_FACE_MOVE_LEVITATE, LOTOS_FACE_FINISH -> {
                // For every fixed-length workout state, the tick polls the current track and calls
                // applyState(4) once the animation has completed.
                val t = animTrack
                if (t.isComplete()) applyState(4)
            }
            MOON_WALK -> {
                // x is interpolated from world point 9 to 70 units to its right. The fraction is
                // trackTime / (trackTime + remaining), passed through the easing function. For
                // example, with 1 second played and 3 seconds left, the raw fraction is 0.25. z is
                // not changed.
                val startPos = worldData.getPoint(9).position()
                val finalPos = startPos.plus(Vector2(70.0f, 0.0f))
                val tt = trackMoonwalk
                val per = EasingFunctions.ease(tt.getTrackTime() / (tt.getTrackTime() + tt.getTrackRemainingTime()))
                actor.worldX = startPos.x + (finalPos.x - startPos.x) * per
            }
            MOON_WALK_BACK -> {
                // This uses the same 70-unit span as MOON_WALK but runs in reverse, moving x from
                // point 9 plus 70 back to point 9.
                val finalPos = worldData.getPoint(9).position()
                val startPos = finalPos.plus(Vector2(70.0f, 0.0f))
                val tt = trackMoonwalk
                val per = EasingFunctions.ease(tt.getTrackTime() / (tt.getTrackTime() + tt.getTrackRemainingTime()))
                actor.worldX = startPos.x + (finalPos.x - startPos.x) * per
            }
        }
    }

    /**
     * Only takes effect if it is called before the next doStart, which reads the value and then
     * resets it.
     */
    fun setTrackOffset(v: Int) {
        this.trackOffset = v
    }

    /**
     * The body is empty; this scene's commands are queued in doStart.
     */
    override fun prepareCommands() {

    }
}
