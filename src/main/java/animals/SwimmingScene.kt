/*
 * Runs a swimming outing as states 2000 to 2006 layered over SpineWalkController. doStart queues
 * reaching point 18 (by code 1 or by WALK_TO_WATER), a jump in, one or more out-and-back swims of
 * 380 units each with float, idle and dive, and a climb out. applyState starts each state's
 * animation and reads its parameter from arg. doTick advances with applyState(CMD_THINK) when an
 * animation completes, a timer runs out or a target X is passed. Splash effects live on container
 * children "splash" and "splash_loop", looked up on every use.
 */
package animals

import app.gl.Vector2
import creature.WalkingCreatureActor
import random.RandomFactory
import registry.RegistryUtil
import rs.lib.mp.spine.SpineObject

class SwimmingScene(context: FishermanScript, creature: WalkingCreatureActor) : SpineWalkController(context, creature){
    /**
     * World X at which SWIM ends, set to the start X plus swimDistance.
     */
    private var targetX = 0f
    /**
     * Its sign sets the swim direction in doTick and which end check applies.
     */
    private var swimDistance = 0f
	private var startDelay = 0

    override fun applyState(stateId: Int, arg: Int) {
		if (stateId < 2000) {
            super.applyState(stateId, arg)
            return
        }
        when (stateId) {
            2000 -> {
				// A jump that follows WALK_TO_WATER's "swimming/run" uses the running jump; any
				// other animation uses the standing one.
				if (currentAnim=="swimming/run") playBaseAnim("swimming/jump_after_run", false) else playBaseAnim("swimming/jump_water", false)
                setState(stateId)
            }
            2001 -> {
                // arg 1 gives direction 2 with scaleX -1, otherwise direction 1 with scaleX 1;
                // doStart passes 1 before the outbound swim and 0 before the return.
                direction = if (arg == 1) 2 else 1
                spine.skeleton.scaleX = if (direction == 1) 1f else -1f
                playBaseAnim("swimming/float", false)
                setState(stateId)
            }
            2002 -> {
                // arg is the idle time in milliseconds that doTick counts down.
                timeLeft = arg.toLong()
                playBaseAnim("swimming/idle", true)
                setState(stateId)
            }
            2003 -> {
                swimDistance = arg.toFloat()
                // Example: worldX 100 with arg 380 gives targetX 480; arg -380 gives -280.
                targetX = actor.worldX + swimDistance
                playBaseAnim("swimming/swim", true)
                setState(stateId)
				// The looping splash starts at half alpha and is hidden or faded when the swim
				// ends.
				getSplashLoopSpine()?.setAnimation(0, "animation", true, false)
                getSplashLoopSpine()?.setAlpha(0.5f)
				getSplashLoopSpine()?.setVisible(true)
            }
            2004 -> {
                playBaseAnim("swimming/dive", false)
                setState(stateId)
            }
            2005 -> { // OUT_OF_WATER
                velocity = Vector2(0f)
                playBaseAnim("swimming/get_out_of_water", false)
				playBaseAnim("swimming/shake_after_water", false, true)
                setState(stateId)
            }
            2006 -> { // WALK_TO_WATER
                // The starting position is kept so doTick can measure progress from it toward the
                // water point.
                target = Vector2(actor.worldX, actor.worldZ)
                playBaseAnim("swimming/run", true, false)
                setState(stateId)
            }
            else -> {}
        }
    }

    override fun doStart() {
        val startPos = worldData.getPoint(2).position
        actor.worldX = startPos.x
        actor.worldZ = startPos.y + 2f

        spine.setAlpha(0f)

		// Seeded from RegistryUtil.nextSeed, so the choices below depend on that seed.
		val r = RandomFactory.create(RegistryUtil.nextSeed)
		
        cmdQueue.add(Triple(CMD_DELAY, startDelay, 0))
		cmdQueue.add(Triple(CMD_THINK, 12, 0))
		cmdQueue.add(Triple(CMD_THINK, 14, 0))		
		cmdQueue.add(Triple(CMD_THINK, 8, 0))
		// Coin toss between code 1 and WALK_TO_WATER, both with point 18 as argument.
		if (r.nextBoolean()) {
			cmdQueue.add(Triple(CMD_THINK, 1, 18))
		}
		else {
			cmdQueue.add(Triple(CMD_THINK, WALK_TO_WATER, 18))
		}		
		cmdQueue.add(Triple(CMD_THINK, INTO_WATER, 0))
        // Each round swims +380 then -380, so the creature ends near where it jumped in.
        val count = r.nextInt(1, 3) // swimming repaeats
        for (i in 0 until count) {
			cmdQueue.add(Triple(CMD_DELAY, r.nextInt(3000, 5000), 0))
			cmdQueue.add(Triple(CMD_THINK, FLOAT, 1))			
			cmdQueue.add(Triple(CMD_THINK, IDLE_IN_WATER, r.nextInt(1000, 5000)))
            cmdQueue.add(Triple(CMD_THINK, SWIM, 380))            
            cmdQueue.add(Triple(CMD_THINK, DIVE, 0))
            
			cmdQueue.add(Triple(CMD_DELAY, r.nextInt(3000, 5000), 0))
			cmdQueue.add(Triple(CMD_THINK, FLOAT, 0))
            cmdQueue.add(Triple(CMD_THINK, IDLE_IN_WATER, r.nextInt(1000, 5000)))
			cmdQueue.add(Triple(CMD_THINK, SWIM, -380))
            cmdQueue.add(Triple(CMD_THINK, DIVE, 0))
            
        }
		// After the rounds: a short delay, a float, the climb out, then base codes 1 and 7 and the
		// closing code 13.
		cmdQueue.add(Triple(CMD_DELAY, 500, 0))		
		cmdQueue.add(Triple(CMD_THINK, FLOAT, 0))		
		cmdQueue.add(Triple(CMD_THINK, OUT_OF_WATER, 0))		
        cmdQueue.add(Triple(CMD_THINK, IDLE_NOW, 2))
        cmdQueue.add(Triple(CMD_THINK, STAND_NOW, 0))
        cmdQueue.add(Triple(CMD_THINK, 13, 0))
		super.doStart()
		startDelay = 0
    }

    override fun doTick(dt: Long) {
        if (currentState < 2000) {
            super.doTick(dt)
            return
        }

        val ktx = dt * 0.001f
        when (currentState) {
            2000 -> {
                if (animTrack.isComplete()) {
                    // After the jump the creature moves 105 units forward, and the one-shot splash
                    // is placed there and played.
                    actor.worldX += 105f
                    applyState(CMD_THINK)
                    getSplashActor()?.worldX = actor.worldX
                    getSplashActor()?.worldZ = actor.worldZ
                    getSplashSpine()?.setAnimation(0, "animation", false, false)
                }
            }
            2001 -> {
                if (animTrack.isComplete()) {
                    applyState(CMD_THINK)
                }
            }
            2002 -> {				
                // The countdown is capped at 50 ms per tick, so a 200 ms frame only removes 50 and
                // the idle lasts longer in real time.
                timeLeft = timeLeft - kotlin.math.min(50L, dt)
                if (timeLeft <= 0L) applyState(CMD_THINK)
            }
            2003 -> {
				// Moves at 50 units per second toward targetX; 380 units takes 7.6 seconds.
				actor.worldX += Math.signum(swimDistance) * ktx * 50f
				getSplashLoopActor()?.worldX = actor.worldX
				getSplashLoopActor()?.worldZ = actor.worldZ
				if (swimDistance > 0f && actor.worldX >= targetX) {
                    applyState(CMD_THINK)
					getSplashLoopSpine()?.setVisible(false)
                } else if (swimDistance < 0f && actor.worldX <= targetX) {
                    applyState(CMD_THINK)
					getSplashLoopSpine()?.setAlpha(0f)
                }
            }
            2004 -> {
                if (animTrack.isComplete()) applyState(CMD_THINK)
            }
            2005 -> { // OUT_OF_WATER
				val entry = spine.state.getCurrent(0)
				// Drifts back 33 units per second only while track 0 is still showing
				// "swimming/get_out_of_water".
				if (entry?.animationName=="swimming/get_out_of_water") actor.worldX -= ktx*33f
                if (animTrack.isComplete()) {
                    applyState(CMD_THINK)
                }
            }
            2006 -> { // WALK_TO_WATER
				val pos = Vector2(actor.worldX, actor.worldZ)
				// cmd.value is read as the water point index; doStart passes 18.
				val waterPos = worldData.getPoint(cmd.value as Int).position				
				val v = waterPos - target
				// t projects the creature onto the segment from the start to the water; e.g. start
				// (0,0), water (10,0), position (10.5,0) gives t = 1.05, which ends the run.
				val t = (v.dot(pos - target)) / v.dot(v)				
				val delta = computeDelta(target, waterPos).normalize()
				val isFront = delta.y > -0.1f
                if (t >= 1.0f || v.length() < 1e-6f) {
					// On arrival the force limit is raised to 50; while running it is 1, with a
					// desired speed of 5 toward the water.
					forceLimit = 50.0f
                    applyState(CMD_THINK)
                } else {
					forceLimit = 1.0f
                    val desiredDir = (waterPos - pos).normalize()
                    val desiredVelocity = desiredDir * 5f
                    applyForce(desiredVelocity, 2f, ktx, isFront)
                }
            }
            else -> {}
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        return when (next) {
            "swimming/float" -> 0.0f
            "swimming/swim" -> 0.5f
            "swimming/run" -> 0.3f
            else -> super.getMixDuration(cur, next)
        }
    }

    override fun prepareCommands() {}

    /**
     * Returns null if "splash" is missing or of another type; callers use ?. so the effect is then
     * skipped.
     */
    private fun getSplashSpine(): SpineObject? {
        val splash = getSplashActor()
        return splash?.bodyCon?.body as? SpineObject
    }

    private fun getSplashActor(): WalkingCreatureActor? {
        return container.getChildByNameOrNull("splash") as? WalkingCreatureActor
    }

	private fun getSplashLoopSpine(): SpineObject? {
        val splash = getSplashLoopActor()
        return splash?.bodyCon?.body as? SpineObject
    }

    private fun getSplashLoopActor(): WalkingCreatureActor? {
        return container.getChildByNameOrNull("splash_loop") as? WalkingCreatureActor
    }

	override fun doFinish(){
		super.doFinish()
		// The looping splash is hidden when the scene finishes, whatever state it ended in.
		getSplashLoopSpine()?.setVisible(false)
	}

    companion object {
        // Command values
        private const val CMD_THINK = 4// 4
        private const val CMD_DELAY = 5

        // Synchrocodes
        private const val IDLE_NOW = 1
        private const val STAND_NOW = 7

        // States
        private const val INTO_WATER = 2000
        private const val FLOAT = 2001
		private const val IDLE_IN_WATER = 2002
		private const val SWIM = 2003
        private const val DIVE = 2004
        private const val OUT_OF_WATER = 2005
        private const val WALK_TO_WATER = 2006
    }

}
