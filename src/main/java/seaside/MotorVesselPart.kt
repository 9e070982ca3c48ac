/*
 * Runs one motor boat that crosses a sea channel and sounds its horn now and then. doAttachDob
 * builds the display object, wraps it in a scaled Boat inside channel `variant` of the parent Sea,
 * and projects it through the sea's water model. launch then picks a depth, a direction, a speed
 * and a start position, and runs a BoundedMoveScript that the ticker listener advances each frame.
 * When the script finishes without being cancelled, the parent MotorVesselsPart disposes this
 * part. Separately, a rescheduling timer plays the horn through the parent's sound pool, panned by
 * the boat's screen position.
 */
package seaside

import observable.LandscapeContextDelta
import app.random.RandomUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.BoundedMoveScript
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.script.Script
import app.task.SoundManager
import app.sound.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart

class MotorVesselPart(private val variant: Int) : LandscapePart() {
	companion object {
		val boatScale = 10.5f
	}

	private var boat: Boat? = null
	private var script: BoundedMoveScript? = null
	private var hornActive: Boolean = false
	/**
	 * Fires once per schedule; timerListener plays the horn and then sets a new random delay.
	 */
	private val hornTimer = DelayTimer(1000L, 1)

	private val timerListener = object : EventListener<Event> {
		override fun onEvent(e: Event?) {
			playHorn()
			scheduleNextHorn()
		}

	}
	private val scriptListener = object : Script.OnFinishCallback {
		override fun onEvent(script: Script) {
			// doDetach cancels the script, so a cancelled finish is ignored and disposal happens
			// only when the boat actually completes its crossing.
			if (this@MotorVesselPart.script!!.isCancelled) return
			(parent as MotorVesselsPart).disposeBoat(this@MotorVesselPart)
		}
	}
	private val contextListener = object : EventListener<Event> {
		override fun onEvent(event: Event?) {
			val dt = context.ticker.delayTime
			// Added in doAttach, while script is set only in launch, so launch must run before the
			// first ticker tick after attach.
			script!!.tick(dt)
		}
	}

	/**
	 * The magnitude is 2 to 4 and the sign is a coin flip, which sets the direction of travel.
	 */
	private fun randomSpeed(): Float {
		val speed = RandomUtil.randomBetween(2f, 4f)
		if (Math.random() < 0.5)
			return -speed
		return speed
	}

	private fun playHorn() {
		hornActive = true
		val stageWidth = view.width
		(parent as MotorVesselsPart).soundPool.playSound("yolib/motor_vessel_horn_1", 0.1f * SoundManager.scaleLazy, (boat!!.screenX / stageWidth) * 2f - 1, 0)
	}

	private fun scheduleNextHorn() {
		var delayMs:Long
		val play = isPlay
		// Stopping before the play check means a paused part leaves no horn pending.
		hornTimer.stop()
		if (!play) return
		// Before the first horn the wait is 0 to 120 s; after any horn it is 120 to 300 s.
		if (hornActive) {
			delayMs = (RandomUtil.randomBetween(120f, 300f) * 1000).toLong()
		} else {
			delayMs = (RandomUtil.randomBetween(0f, 120f) * 1000).toLong()
		}
		// Rarely sound the horn again after one second
		if (Math.random() < 0.02f) delayMs = 1000
		hornTimer.setDelay(delayMs)
		hornTimer.reset()
		hornTimer.start()
	}

	private fun updateLight() {
		val boat = this.boat!!
		val container = this.container

		val dobContainer = container.getChildByName("dob") as DisplayContainer
		setDistanceColorTransform(dobContainer.getChildByName("body_mc"), this.boat!!.worldZ, "snow")

		// Only some boat art has a light, so a missing light_mc skips the light handling.
		val lightMc = container.getChildByNameOrNull("light_mc") ?: return
		val lightOn = context.isNight
		lightMc.setVisible(lightOn)
		if (!lightOn) return
		setDistanceColorTransform(lightMc, boat.worldZ, "light")
	}

	override fun doAttach() {
		hornTimer.onTick.add(timerListener)
		scheduleNextHorn()
		context.ticker.onTick.add(contextListener)
	}

	override fun doAttachDob() {
		val parent = requireParent() as MotorVesselsPart
		val channel = parent.sea.channels[variant]
		val dob = buildDobForKey("MotorVessel")
		dob.name = "dob"
		val boat = Boat(dob)
		channel.addChild(boat)
		boat.setScale(boatScale)
		boat.projector = parent.sea.waterModel
		this.createdDob = boat
		this.dob = boat
		this.boat = boat
	}

	override fun doDetach() {
		context.ticker.onTick.remove(contextListener)
		script?.cancel()
		script = null
		hornTimer.onTick.remove(timerListener)
		hornTimer.stop()
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		if (delta.all || delta.light) {
			updateLight()
		}
	}

	override fun doSpecialEvent(name: String): Boolean {
		if (name == "seasideMotorVesselHorn") {
			playHorn()
			return true
		}
		return false
	}

	fun launch(randomX:Boolean = false) {
		val vs = vectorScale
		val channelConfig = Sea.channelConfigs[variant]
		boat!!.worldZ = RandomUtil.randomBetween(channelConfig.minZ, channelConfig.maxZ)
		boat!!.reflectZ()
		boat!!.vx = randomSpeed() * vs
		updateLight()

		if (randomX) {
			boat!!.screenX = RandomUtil.randomBetween(channelConfig.minX, channelConfig.maxX) * vs
		}
		else {
			if (boat!!.vx > 0) {
				// Starting half a width beyond the bound puts the boat fully off one edge, so it
				// sails in rather than appearing mid-screen.
				boat!!.screenX = channelConfig.minX * vs - boat!!.width / 2
			}
			else {
				boat!!.screenX = channelConfig.maxX * vs + boat!!.width / 2
			}
		}
		boat!!.worldY = Sea.boatY * vs


		val script = BoundedMoveScript(boat!!)
		this.script = script
		script.startX = channelConfig.minX * vs
		script.endX = channelConfig.maxX * vs
		script.onFinishCallback = scriptListener
		// The script takes on the current play state; doPlay keeps it in step afterwards.
		script.isPlay = isPlay
		script.start()
		boat!!.setVisible(true)
	}

	override fun doPlay(value: Boolean) {
		script?.isPlay = value
	}
}
