/*
 * Plays one fishing outing. doStart hides the fisherman at navigation node 2 and queues the whole
 * command sequence at once; fillPendingCommands adds nothing, and the base thinking state works
 * through the queue. States from 2000 up are handled here. Each starts one fishing animation in
 * setState2, and doTick returns to STATE_THINKING once that animation completes. Lower states go
 * to FishermanBaseScript.
 */
package animals

import app.common.App
import app.gl.Vector2
import app.random.WeightedChooser
import creature.WalkingCreatureActor
import kotlin.random.Random

class FishingScript(owner: FishermanScript?, obj: WalkingCreatureActor) : FishermanBaseScript(owner, obj) {

    private var fishCount = 0

    fun setFishCount(count: Int) {
        fishCount = count
    }

    override fun setState2(state: Int, param: Int) {
        if (state < 2000) {
            super.setState2(state, param)
            return
        }
        when (state) {
            2000 -> {
                // The previous state is captured before stateValue is overwritten, so
                // runMoveCommand receives the state being left.
                val state2 = this.state2
                stateValue = (state)
                mainAnimationName=("")
                spineObject.setSkeleton("fisherman.skel")
                playBaseAnimation("walk_normal")
                runMoveCommand(state2)
            }

            // States 2001 through 2006 each start one non-looping animation with a 0.9 s mix and
            // record the state afterwards.
            2001 -> {
                direction = 1
                mainTrackEntry = spineObject.setAnimation(0, "fishing_start", false, false)
                mainTrackEntry?.setMixDuration(0.9f)
                mainTrackEntry?.setTimeScale(speedScale)
                stateValue = (state)
            }

            2002 -> {
                direction = 2
                mainTrackEntry = spineObject.setAnimation(0, "fishing_finish", false, false)
                mainTrackEntry?.setMixDuration(0.9f)
                mainTrackEntry?.setTimeScale(speedScale)
                stateValue = (state)
            }

            2003 -> {
                mainTrackEntry = spineObject.setAnimation(0, "fishing_idle", false, false)
                mainTrackEntry?.setMixDuration(0.9f)
                mainTrackEntry?.setTimeScale(speedScale)
                stateValue = (state)
            }

            2004 -> {
                mainTrackEntry = spineObject.setAnimation(0, "fishing_idle_sleep", false, false)
                mainTrackEntry?.setMixDuration(0.9f)
                mainTrackEntry?.setTimeScale(speedScale)
                stateValue = (state)
            }

            2005 -> {
                mainTrackEntry = spineObject.setAnimation(0, "fishing_success", false, false)
                mainTrackEntry?.setMixDuration(0.9f)
                mainTrackEntry?.setTimeScale(speedScale)
                stateValue = (state)
            }

            2006 -> {
                mainTrackEntry = spineObject.setAnimation(0, "fishing_fail", false, false)
                mainTrackEntry?.setMixDuration(0.9f)
                mainTrackEntry?.setTimeScale(speedScale)
                stateValue = (state)
            }
        }
    }

    override fun doStart() {
        val nav = navigation
        // Starts 2 units past node 2 on the z axis and fully transparent, so the later 1002 state
        // fades him in during home_out.
        val formPoint = nav.getNode(2).copy()
        actor.worldX=(formPoint.x)
        actor.worldZ=((formPoint.y + 2.0f))
        spine.alpha=(0.0f)
        spine.update(0.0f)

        // Queued in this order: command 4 with fishCount, the fisherman skeleton, the season skin,
        // the house exit, two state-1 commands with params 3 and 18, then fishing_start.
        pendingCommands.add(4 to fishCount)
        pendingCommands.add(2000 to 0)
        pendingCommands.add(1004 to 0)
        pendingCommands.add(1002 to 0)
        pendingCommands.add(1 to 3)
        pendingCommands.add(1 to 18)
        pendingCommands.add(2001 to 0)

        val r2 = Random(App.getTimeMillis())
        // Each pair is a weight and a round count. The weights sum to 10: counts 4 and 5 carry 3
        // each, and counts 1 and 2 only 1 each.
        val wc = WeightedChooser(
            1.0f to 1,
            1.0f to 2,
            2.0f to 3,
            3.0f to 4,
            3.0f to 5
        )
        // random number of idle, sleep, success or fail rounds
        val reps = (wc.pick() as Number).toInt()
        for (i in 0..<reps) {
            // nextInt(4) gives 0 to 3, so each round is one of 2003 idle, 2004 sleep, 2005 success
            // or 2006 fail, with repeats allowed.
            pendingCommands.add((r2.nextInt(4) + 2003) to 0)
        }
        // After the rounds come fishing_finish, state 1 with param 2, the house entry, then
        // command 5.
        pendingCommands.add(2002 to 0)
        pendingCommands.add(1 to 2)
        pendingCommands.add(1001 to 0)
        pendingCommands.add(5 to 0)
        stateWithDefault(STATE_THINKING)
    }

    override fun doTick(timeMs: Long) {
        if (state2 < 2000) {
            super.doTick(timeMs)
            return
        }

        // Converts frame time from milliseconds to seconds, so 16 ms gives 0.016.
        val dt = timeMs * 0.001f

        when (state2) {
            2001 -> {
                applyForce(Vector2(0f), 4f, dt)
                val e = mainTrackEntry
                if (e != null && e.isComplete()) {
                    stateWithDefault(STATE_THINKING)
                }
            }

            2002 -> {
                val e = mainTrackEntry
                if (e != null && e.isComplete()) {
                    // direction is reset to 1 before leaving, because entering 2002 had set it to
                    // 2.
                    direction = 1
                    stateWithDefault(STATE_THINKING)
                }
            }

            2003, 2004, 2005, 2006 -> {
                val e = mainTrackEntry
                if (e != null && e.isComplete()) {
                    stateWithDefault(STATE_THINKING)
                }
            }
        }
    }

    /**
     * Left empty because doStart queues every command up front.
     */
    override fun fillPendingCommands() {
    }

    companion object {
    }
}
