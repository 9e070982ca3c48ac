/*
 * Spawns motor boats into sea channel 3 at random intervals and owns the sound pool their horns
 * play through. When the spawn timer fires, it creates and launches one boat and then reschedules
 * itself. Boats remove themselves through disposeBoat when their crossing ends. Play-state changes
 * reschedule spawning and switch the sound pool on or off.
 */
package seaside

import app.random.RandomUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.task.SoundPool
import app.task.SoundFactory
import app.sound.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart

class MotorVesselsPart : LandscapePart() {
	val sea: Sea get() = parent as Sea
	lateinit var soundPool: SoundPool
		private set
	private val spawnTimer = DelayTimer(1000L, 1)

	private val timerListener = object : EventListener<Event> {
		override fun onEvent(event: Event?) {
			val part = spawnBoat()
			part?.launch()
			scheduleSpawn()
		}

	}

	private fun spawnBoat(): MotorVesselPart? {
		var part: MotorVesselPart? = MotorVesselPart(3)
		add(part!!)
		// A boat whose display object could not be built is removed again, and callers get null.
		if (part!!.dob == null) {
			remove(part)
			part = null
		}
		return part
	}

	private fun scheduleSpawn() {
		val play = isPlay
		spawnTimer.stop()
		if (!play) return
		// With no children the wait is 0 to 600 s; once any child exists it is at least 60 s,
		// which spaces out the boats.
		val delayMs = (RandomUtil.randomBetween(if (children.size > 0) 60f else 0f, 600f) * 1000).toLong()
		spawnTimer.setDelay(delayMs)
		spawnTimer.reset()
		spawnTimer.start()
	}

	override fun doAttach() {
		scheduleSpawn()
		spawnTimer.onTick.add(timerListener)
	}

	override fun doDetach() {
		removeAll()
		spawnTimer.onTick.remove(timerListener)
		spawnTimer.stop()
	}

	/**
	 * soundPool is created in doInit, so this relies on init running before any play change.
	 */
	override fun doPlay(value: Boolean) {
		scheduleSpawn()
		soundPool.setActive(value)
	}

	override fun doSpecialEvent(name: String): Boolean {
		if (name == "e") {
			val part = spawnBoat()
			part?.launch()
			return true
		}
		return false
	}

	fun disposeBoat(part: MotorVesselPart) {
		part.dispose()
	}

	override fun doDispose() {
		soundPool.dispose()
	}

	override fun doInit() {
		soundPool = SoundFactory.createPool(soundManager)
	}
}
