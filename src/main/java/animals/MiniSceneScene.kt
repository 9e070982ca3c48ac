/*
 * Plays one mini-scene picked by sceneId, run as state MINI_SCENE_BASE + sceneId on top of
 * SpineWalkController. doStart builds the whole queue: a delay of sceneParam, then either the
 * fist-shake at a fixed spot, or a walk along findPath, the scene state and the same path in
 * reverse. applyState starts the scene animation for states of 2000 and above. doTick waits for
 * that animation to complete, then calls applyState(CMD_THINK). States below 2000 go to the base
 * class, so setSceneParam must be called before doStart to change the opening delay.
 */
package animals

import app.gl.Vector2
import util.CollectionUtils
import creature.WalkingCreatureActor
import app.text.RegexPattern as Regex
import random.RandomSource
import rs.lib.mp.gl.actor.Dob

/**
 * Plays the mini-scene chosen by sceneId: walks along a path to the scene, plays its
 * animation and walks back, or shakes a fist at a fixed spot.
 */
class MiniSceneScene(context: FishermanScript, creature: WalkingCreatureActor, private val sceneId: Int) : SpineWalkController(context, creature){

	// Animation per mini-scene (stateId = MINI_SCENE_BASE + sceneId)
    private val sceneAnims = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/pluck the mushroom",
        "mini_scene/pluck_a_flower",
        "mini_scene/shake_ones_fist",
        "feed_chicken"
    )
	
	/**
	 * Opening delay in milliseconds that doStart queues first; it stays 0 unless setSceneParam is
	 * called before start.
	 */
	private var sceneParam = 0

    override fun applyState(stateId: Int, arg: Int) {
		// States below 2000 belong to the base controller; only mini-scene states are handled
		// here.
		if (stateId < 2000) {
            super.applyState(stateId, arg)
            return
        }
        when (stateId) {
            MINI_SCENE_BASE + 0, // forgot_something
            MINI_SCENE_BASE + 1, // it_seemed
            MINI_SCENE_BASE + 2, // look_in_the_sky
            MINI_SCENE_BASE + 3, // pluck the mushroom
            MINI_SCENE_BASE + 4 -> { // pluck_a_flower
                // The array index is stateId minus 2000, e.g. 2003 gives "mini_scene/pluck the
                // mushroom", played once.
                val animName = sceneAnims[stateId - MINI_SCENE_BASE]
                playBaseAnim(animName, false)
                setState(stateId)
			}
            // The fist-shake is not reached by walking: the creature is placed 45 units left of
            // point 2 at height -7, turned to direction 2 and made visible.
            MINI_SCENE_BASE + 5 -> { // shake_ones_fist
                val startPos = worldData.getPoint(2).position
                actor.worldX = startPos.x - 45f
                actor.worldY = -7f
                actor.worldZ = startPos.y + 2f
                direction = 2
                // direction was just set to 2, so scaleX is always -1 here.
                spine.skeleton.scaleX = if (direction == 1) 1f else -1f
				spine.setAlpha(1f)
                val animName = sceneAnims[stateId - MINI_SCENE_BASE]
				clearCurrentAnim()
				playBaseAnim(animName, false)

				// doorSpine may be null, and then the door animation and its speedScale time scale
				// are skipped.
				val entry = doorSpine?.setAnimation(0, "shake one's fist", false, false)
				entry?.setTimeScale(speedScale)
                setState(stateId)
                velocity = Vector2(0f)
            }
			MINI_SCENE_BASE + 6 -> { // feed_chicken
                // Each chicken that has its script (VillageChickens gives each a DogPeckScript) is
                // told to start walking.
                for(child in container.queryChildren(Regex("chicken"))){
					// The casts require every child matching "chicken" to be a Dob, and any
					// non-null script on it to be a DogPeckScript.
					val chicken = child as Dob
					if(chicken.script!=null) (chicken.script as DogPeckScript).startWalk()
				}
                val animName = sceneAnims[stateId - MINI_SCENE_BASE]
                playBaseAnim(animName, false)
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
		
		// Candidate destination point indices; one is picked at random for scenes that walk.
		val diff = listOf(9, 0, 1, 3)
		
		val stateVal = MINI_SCENE_BASE+sceneId
		
		cmdQueue.add(Triple(CMD_DELAY, sceneParam, 0))
		cmdQueue.add(Triple(CMD_THINK, 12, 0))
		cmdQueue.add(Triple(CMD_THINK, 15, 0))
		if(stateVal==MINI_SCENE_BASE+5){
			cmdQueue.add(Triple(CMD_THINK, stateVal, 0)) // shake_ones_fist
		}
		else{
			val find = CollectionUtils.pickRandom(diff, RandomSource.Default)
			// feed_chicken always walks to point 20. Example: way = [2, 5, 9] queues outbound
			// points 5 and 9, then the scene, then back through 5 and 2; way[0] is skipped going
			// out but included on return.
			val way = findPath(if(stateVal==MINI_SCENE_BASE+6) 20 else find)
			cmdQueue.add(Triple(CMD_THINK, 8, 0))
			for(i in 1 until way.size) cmdQueue.add(Triple(CMD_THINK, 1, way[i]))		
			cmdQueue.add(Triple(CMD_THINK, stateVal, 0))		
			for(i in way.size-2 downTo 0) cmdQueue.add(Triple(CMD_THINK, 1, way[i]))
			cmdQueue.add(Triple(CMD_THINK, 7, 0))
		}
		// Code 13 ends both the walking and the fist-shake scripts.
		cmdQueue.add(Triple(CMD_THINK, 13, 0))
		super.doStart()
    }

    override fun doTick(dt: Long) {
        if (currentState < 2000) {
            super.doTick(dt)
            return
        }

        // Converts the tick from milliseconds to seconds.
        val ktx = dt * 0.001f
        when (currentState) {
            MINI_SCENE_BASE, MINI_SCENE_BASE + 1, MINI_SCENE_BASE + 2, MINI_SCENE_BASE + 3, MINI_SCENE_BASE + 4, MINI_SCENE_BASE + 6 -> {
				applyForce(Vector2(0f), 4.0f, ktx, true)
                // Once the one-shot scene animation completes, control passes back through
                // applyState(CMD_THINK), a state below 2000 that the base handles.
                if (animTrack.isComplete()) applyState(CMD_THINK)
            }
            // When the fist-shake animation ends, the creature returns to point 2 at height 0 and
            // is hidden again before moving on.
            MINI_SCENE_BASE + 5 -> { // shake fist
                if (animTrack.isComplete()){
					val point = worldData.getPoint(2).position
                    actor.worldX = point.x
					actor.worldY = 0f
                    actor.worldZ = point.y
					spine.setAlpha(0f)					
					applyState(CMD_THINK)
				}
            }
            else -> {}
        }
    }

    /**
     * Every scene animation, feed_chicken included, maps to "rotation/rotation"; other animations
     * defer to the base.
     */
    override fun getRotationAnim(walkAnim: String, dir: Boolean): String? {
        for (anim in sceneAnims) {
            if (walkAnim == anim) return "rotation/rotation"
        }
        return super.getRotationAnim(walkAnim, dir)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        return when (next) {
            // Zero mix so the fist-shake starts without blending from the previous animation.
            sceneAnims[5] -> 0.0f // shake_ones_fist
            else -> super.getMixDuration(cur, next)
        }
    }
	
	fun setSceneParam(param:Int){
		sceneParam = param
	}

    /**
     * Empty because doStart builds the full queue itself.
     */
    override fun prepareCommands() {}

    companion object {
        // Command values
        private const val CMD_THINK = 4// 4
        private const val CMD_DELAY = 5

        // Base state for mini-scenes (stateId = MINI_SCENE_BASE + sceneId)
        private const val MINI_SCENE_BASE = 2000		
		
    }
}
