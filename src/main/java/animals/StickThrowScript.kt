/*
 * Runs a stick-throwing scene between this actor and the sibling actors named "dog" and "stick" in
 * container4. States below 2000 go to the base controller. State 2000 steers the dog's depth while
 * the dog is pending, and 2001 plays the throw animation and flies the stick along an arc.
 * prepareCommands queues a 2000/2001 pair for each remaining throw and then the closing states,
 * and both the closing step and doFinish release the dog through resetPending.
 */
package animals

import app.common.App
import app.common.Log2
import app.util.EasingFunctions
import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry
import creature.WalkingCreatureActor

class StickThrowScript(sceneContext: FishermanScript?, obj: WalkingCreatureActor, finishWhenMissed: Boolean = true) : SpineWalkController(sceneContext, obj) {
    /**
     * When true, doStart ends the script at once if the dog is in mode 4, deeper than 350 or faded
     * below alpha 0.9.
     */
    private val finishWhenMissed: Boolean

    /**
     * Set to 3 or 4 in doStart and decremented on every prepareCommands call.
     */
    private var throwsLeft = 0
    private var startFrame = 0
    private var throwTime = 0f
    /**
     * Set by the throw animation's type-5 event named "stick" and cleared by each dog event; state
     * 2001 only moves the stick while it is true.
     */
    private var stickVisible = false

    init {
        this.finishWhenMissed = finishWhenMissed
    }

    override fun applyState(stateId: Int, arg: Int) {
        when {
            stateId < 2000 -> super.applyState(stateId, arg)
            stateId == 2000 -> {
                setState(stateId)
            }
            stateId == 2001 -> {
                val dog = findDogScript()
                // The throw plays only for a pending dog, but the state is set either way so
                // doTick can leave to state 4.
                if (dog != null && dog.isPending()) {
                    stickVisible = false
                    findStick()?.isVisible = false
                    val track = playBaseAnim("mini_scene/throw_stick", false, true)
                    track.listener = object : SpineAnimationStateListener() {
                        override fun onEvent(state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, name: String) {
                            if (eventType == 5) {
                                if (name == "stick") {
                                    stickVisible = true
                                }
                            }
                        }
                    }
                }
                setState(stateId)
            }
        }
    }

    override fun prepareCommands() {
        // Post-decrement, so starting from 3 the calls see 3, 2 and 1 and queue three throws, and
        // the fourth call sees 0 and queues the closing states 1, 7 and 13.
        if (throwsLeft-- == 0) {
            cmdQueue.add(Triple(4, 1, 2))
            cmdQueue.add(Triple(4, 7, 0))
            cmdQueue.add(Triple(4, 13, 0))
            findDogScript()?.resetPending()
        } else {
            cmdQueue.add(Triple(4, 2000, 0))
            cmdQueue.add(Triple(4, 2001, 0))
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Releases the dog even when the script ends early.
        findDogScript()?.resetPending()
    }

    override fun doStart() {
        val dog = findDogScript()
        val dogActor = findDog()
        val stickActor = findStick()
        // Without the dog, its script or the stick, nothing is queued and the script ends.
        if (dog == null || dogActor == null || stickActor == null) {
            Log2.error("Failed to find dog or stick actor")
            finish()
            return
        }
        if (finishWhenMissed && (dog.mode == 4 || dogActor.worldZ > 350f || dogActor.content.alpha < 0.9f)) {
            finish()
            return
        }
        val random = Random(App.currentTimeMillis())
        // Stands 2 units deeper than navigation point 2, with the spine hidden at first.
        val pos = getWorldData().getPoint(2).position
        actor.worldX = pos.x
        actor.worldZ = pos.y + 2f
        spine.alpha = 0f
        throwsLeft = random.nextInt(3, 5)
        // startFrame is read here before it is zeroed after super.doStart().
        cmdQueue.add(Triple(5, startFrame, 0))
        cmdQueue.add(Triple(4, 12, 0))
        cmdQueue.add(Triple(4, 15, 0))
        cmdQueue.add(Triple(4, 8, 0))
        queueCommands(1)
        cmdQueue.add(Triple(4, 2, 0))
        // Replaces the dog's event handlers so that each event hides the stick and queues action 5
        // with argument 1 on the dog.
        dog.startWith(5)
        dog.event.removeAll()
        dog.event.add {
            stickVisible = false
            findStick()?.isVisible = false
            dog.queueAction(5, 1)
        }
        super.doStart()
        startFrame = 0
    }

    override fun doTick(elapsed: Long) {
        // Only states 2000 and 2001 are ticked here.
        if (state3 < 2000) {
            super.doTick(elapsed)
            return
        }
        val dt = elapsed * 0.001f
        when (state3) {
            2000 -> {
                val dog = findDogScript()
                val dogActor = findDog()
                if (dog != null && dogActor != null && dog.isPending()) {
                    if (dog.isFinished()) {
                        dog.jumpAway()
                        applyState(4)
                    } else {
                        val dist = abs(dogActor.worldX - actor.worldX)
                        if (dist < 60) {
                            dog.attachStickListener()
                        }
                        // The closer the dog is in x, the smaller progressZ should be; the update
                        // then pulls the dog's depth toward targetPos, e.g. with progressZ 0.25, a
                        // depth of 100 and a target of 80, the new depth is 85.
                        val progressZ = EasingFunctions.ease(dist / 100)
                        val targetPos: Float
                        // While the dog pecks, the target sweeps from 3 in front of the thrower
                        // (progress 0) to 3 behind (progress 1); otherwise it sits 3 units against
                        // the dog's direction sign.
                        targetPos = if (dog.state2 == 1000) {
                            actor.worldZ + (6f * dog.getTrackProgress() + -3f)
                        } else {
                            actor.worldZ - 3f * dogActor.directionSign
                        }

                        // move the dog's depth towards the target
                        dogActor.worldZ = targetPos + (dogActor.worldZ - targetPos) * progressZ
                    }
                } else {
                    applyState(4)
                }
            }
            2001 -> {
                val dog = findDogScript()
                val dogActor = findDog()
                val stick = findStick()
                // Any missing actor or a dog that is no longer pending ends the throw.
                if (dogActor == null || stick == null || dog == null || !dog.isPending()) {
                    applyState(4)
                } else if (!stickVisible) {
                    if (!dog.isFinished()) {
                        applyState(4)
                    }
                } else {
                    // On the first visible tick the stick appears and its flight time restarts.
                    if (!stick.isVisible) {
                        stick.isVisible = true
                        throwTime = 0f
                    }
                    // stick flies along an arc from the thrower to the dog
                    val p = EasingFunctions.ease(throwTime / 0.6f)
                    val y = 1f - (2 * p - 1).toDouble().pow(2.0).toFloat()
                    stick.worldX = actor.worldX - 70f + (dogActor.worldX + 32f - (actor.worldX - 70f)) * p
                    stick.worldY = -60f - 20f * y
                    stick.worldZ = actor.worldZ
                    stick.rotation = (-45f - 360 * p) * 0.017453292f
                    stick.scale = 0.5f + -0.19999999f * p
                    throwTime += dt
                }
            }
        }
    }

    private fun findDog(): WalkingCreatureActor? {
        // Returns null when no child has that name or when the child is not a
        // WalkingCreatureActor.
        return container4.getChildByNameOrNull("dog") as? WalkingCreatureActor
    }

    private fun findStick(): WalkingCreatureActor? {
        return container4.getChildByNameOrNull("stick") as? WalkingCreatureActor
    }

    /**
     * Uses the dog's own script when it is a StickDogBehavior, and otherwise the current
     * sub-script of a RepeatSubScript; a RepeatSubScript with no sub-script throws inside
     * getSubScript.
     */
    private fun findDogScript(): StickDogBehavior? {
        val dog = findDog()
        var dogScript = when (val script = dog?.script) {
            is StickDogBehavior -> script
            else -> null
        }
        if (dogScript == null) {
            val repeat = when (val script = dog?.script) {
                is RepeatSubScript -> script
                else -> null
            }
            dogScript = when (val subScript = repeat?.getSubScript()) {
                is StickDogBehavior -> subScript
                else -> null
            }
        }
        return dogScript
    }

    companion object
}
