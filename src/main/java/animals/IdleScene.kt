/*
 * Places the creature hidden, two units in front of world point 2, then queues a fixed script of
 * think and delay commands before the base controller starts. Four commands queued in doStart run
 * first, followed by the longer list from prepareCommands.
 */
package animals

import creature.WalkingCreatureActor

class IdleScene(context: FishermanScript, creature: WalkingCreatureActor) : SpineWalkController(context, creature){
	
	/**
	 * Queues ten code-1 think commands whose argument is a point index (9, 12, 14, 15, 10, 11, 13,
	 * 20, 3, 2), then code 7, a 2000 ms delay and code 8; doStart calls it after queuing its own
	 * commands, so these come after them.
	 */
	override fun prepareCommands() {
		cmdQueue.add(Triple(CMD_THINK, 1, 9))
		cmdQueue.add(Triple(CMD_THINK, 1, 12))
		cmdQueue.add(Triple(CMD_THINK, 1, 14))
		cmdQueue.add(Triple(CMD_THINK, 1, 15))
		cmdQueue.add(Triple(CMD_THINK, 1, 10))
		cmdQueue.add(Triple(CMD_THINK, 1, 11))
		cmdQueue.add(Triple(CMD_THINK, 1, 13))
		cmdQueue.add(Triple(CMD_THINK, 1, 20))
		cmdQueue.add(Triple(CMD_THINK, 1, 3))
		cmdQueue.add(Triple(CMD_THINK, 1, 2))
		cmdQueue.add(Triple(CMD_THINK, 7, 0))
		cmdQueue.add(Triple(CMD_DELAY, 2000, 0))
		cmdQueue.add(Triple(CMD_THINK, 8, 0))
		
    }

    override fun doStart() {
        val startPos = worldData.getPoint(2).position
        actor.worldX = startPos.x
        actor.worldZ = startPos.y + 2f

        spine.setAlpha(0f)
		spine.update(0f)

		cmdQueue.add(Triple(CMD_THINK, 12, 0))
		cmdQueue.add(Triple(CMD_THINK, 15, 0))
		cmdQueue.add(Triple(CMD_DELAY, 1000, 0))
		cmdQueue.add(Triple(CMD_THINK, 8, 0))
		
		prepareCommands()
		// Called only after both batches are queued, so the base start sees the whole script.
		super.doStart()
    }

    companion object {
        // Command values
        private const val CMD_THINK = 4
        private const val CMD_DELAY = 5
    }
}
