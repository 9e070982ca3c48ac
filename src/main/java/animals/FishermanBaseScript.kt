/*
 * Drives a fisherman creature through extra states numbered 1000 and up, on top of
 * SpineCreatureBehavior. Both setState2 and doTick hand every lower state back to the base class.
 * setState2 sets up each state once: it swaps skeletons or skins, or starts the house entry and
 * exit along with matching door animations. doTick then advances the running state every frame and
 * returns to STATE_THINKING when its track entry completes. Subclasses follow the same pattern
 * from 2000 up and pass their own lower states here.
 */
package animals

import app.gl.Vector2
import creature.WalkingCreatureActor
import kotlin.math.min
import kotlin.text.contains as O
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

abstract class FishermanBaseScript(private val owner: FishermanScript?, skelCreature: WalkingCreatureActor) : SpineCreatureBehavior(skelCreature) {

    protected val spine = actor.content as SpineObject
    private var phase = 1
    private var cycles = 4
    private val walkRate = 1.5f
    private val animTimeScale = 1.3f
    private val baseScale = 1.0f
    private var currentOffset = 2.2f
    /**
     * Read once at construction, when speed returns the initial currentOffset of 2.2. So
     * getWalkSpeed keeps returning 2.2 even after speed is set to another value.
     */
    private val initialOffset: Float = speed

    /**
     * Returns the current entry untouched when the same name is asked for without force. The first
     * matching case picks the mix duration: 0.3 when the previous name contains rotation/rotation,
     * 0 when the new name contains walk_back or walk_face, otherwise 0.9. So going from
     * rotation/rotation to walk_back still mixes over 0.3.
     */
    override fun setMainAnimation(name: String, cycles: Boolean, force: Boolean): SpineTrackEntry? {
        if (name== mainAnimationName && !force) {
            return mainTrackEntry
        }

        val e = spineObject.setAnimation(0, name, cycles, force)
        val duration = when {
            mainAnimationName.O("rotation/rotation") -> 0.3f
            name.O("walk_back") || name.O("walk_face") -> 0.0f
            else -> 0.9f
        }
        e.setMixDuration(duration)
        e.setTimeScale(speedScale)
        mainAnimationName=(name)
        mainTrackEntry = e
        return e
    }

    override fun setState2(state: Int, param: Int) {
        if (state < 1000) {
            super.setState2(state, param)
            return
        }
        val oldState = state2
        stateValue = (state)
        stateArg=(param)
        when (state2) {
            1 -> {
                velocity = Vector2(actor.worldX, actor.worldZ)
                phase = 1
            }

            1000 -> {
                // Cleared so that the next setMainAnimation call is not skipped because it asks
                // for a name the old skeleton was already playing.
                mainAnimationName=("")
                spineObject.setSkeleton("fisherman.skel")
                playBaseAnimation("walk/walk")
                runMoveCommand(oldState)
            }

            1001 -> {
                direction = 1
                // The fisherman and the door (when a door child exists) both start their entry
                // animations at speedScale, so the two stay in step.
                mainTrackEntry = spineObject.setAnimation(0, "home_in", false, false)
                mainTrackEntry?.setMixDuration(0.3f)
                mainTrackEntry?.setTimeScale(speedScale)
                var e: SpineTrackEntry? = null
                doorSpine?.let {
                    e = it.setAnimation(0, "open_home_in", false, false)
                }
                e?.setTimeScale(speedScale)
            }

            1002 -> {
                direction = 2
                // Uses state.setAnimation with a zero mix, so the exit starts at once instead of
                // blending from the previous pose.
                mainTrackEntry = spineObject.state.setAnimation(0, "home_out", false)
                mainTrackEntry?.setMixDuration(0.0f)
                mainTrackEntry?.setTimeScale(speedScale)
                var e: SpineTrackEntry? = null
                doorSpine?.let {
                    e = it.setAnimation(0, "open_home_out", false, false)
                }
                e?.setTimeScale(speedScale)
            }

            1003 -> {
                mainAnimationName=("")
                spineObject.setSkeleton("village2/man.skel")
                playBaseAnimation("walk/walk")
                runMoveCommand(oldState)
            }

            1004 -> {
                // Without an owner the skin falls back to normal. setToSetupPose right after
                // resets the skeleton to the setup pose with the new skin.
                spine.skeleton.setSkin(owner?.season ?: "normal")
                spine.skeleton.setToSetupPose()
                runMoveCommand(oldState)
            }
        }
    }

    override fun doTick(timeMs: Long) {
        if (state2 < 1000) {
            super<SpineCreatureBehavior>.doTick(timeMs)
            return
        }
        when (state2) {
            1000 -> stateWithDefault(STATE_THINKING)
            1001 -> {
                val e = checkNotNull(mainTrackEntry)
                // During the first second of home_in, the track time pulls the actor toward
                // navigation node 2 as a fraction of the remaining gap. At 0.5 s, half the gap is
                // closed on that tick and forceVector shrinks to half.
                if (e.getTrackTime() <= 1.0f) {
                    val p = navigation.getNode(2).copy()
                    val prog = checkNotNull(mainTrackEntry).getTrackTime()
                    actor.worldX += (p.x - actor.worldX) * prog
                    actor.worldZ += (p.y - actor.worldZ) * prog
                    forceVector = forceVector.scale(1.0f - prog)
                } else {
                    actor.worldZ=457.0f
                    // fade out during the last second of the animation
                    val p = (1.0f - min((checkNotNull(mainTrackEntry).getTrackTime() - 6.4333334f + 1.0f) / 1.0f, 1.0f))
                    spineObject.alpha=(p)
                }
                val entry = mainTrackEntry
                if (entry != null && entry.isComplete()) {
                    stateWithDefault(STATE_THINKING)
                }
            }

            1002 -> {
                // Fades in once the track passes 0.2 s. At 0.45 s alpha is (0.45 - 0.2) / 0.5 =
                // 0.5, and from 0.7 s on it is capped at 1.
                spineObject.alpha=(min((checkNotNull(mainTrackEntry).getTrackTime() - 0.2f) / 0.5f, 1.0f))
                if (checkNotNull(mainTrackEntry).getTrackTime() > 1.0f) {
                    actor.worldZ=455.0f
                }
                val e = mainTrackEntry
                if (e != null && e.isComplete()) {
                    stateWithDefault(STATE_THINKING)
                }
            }

            else -> super<SpineCreatureBehavior>.doTick(timeMs)
        }
    }

    /**
     * Null when there is no door child or the door has no body. A body that is not a SpineObject
     * makes the cast throw.
     */
    private val doorSpine: SpineObject?
        get() { return (door?.bodyCon?.body ?: return null) as SpineObject }

    private val door: WalkingCreatureActor?
        get() { return (skelContainer.getChildByNameOrNull("door") ?: return null) as WalkingCreatureActor }

    /**
     * Every track entry this class starts runs at 1.3 times normal speed.
     */
    override val speedScale: Float
        get() = animTimeScale

    override var speed: Float
        get() = currentOffset
        set(value) {
            currentOffset = value
        }

    override fun getScaleLimit(): Float =
        baseScale

    override fun getWalkSpeed(): Float =
        initialOffset

    companion object {
    }
}
