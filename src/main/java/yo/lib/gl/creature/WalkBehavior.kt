/*
 * Walks a creature along x with a looping "walk" animation, optionally stopping at targetX.
 * doStart sets up the animation, aims the creature at the target and subscribes onLoopComplete to
 * the armature. Each tick moves worldX by vx·dt and eases speed toward targetSpeed. The target is
 * checked every tick when checkTargetOnTick is set, and otherwise once per animation loop.
 * doFinish unsubscribes and stops the animation unless the script was cancelled.
 */
package yo.lib.gl.creature

import rs.lib.mp.event.Event
import app.creature.animation.CreatureAnimationLayer

open class WalkBehavior(man: Creature) : CreatureBehavior(man) {
	private val bodyCon: CreatureAnimationLayer = CreatureAnimationLayer(man, man.body)
	var targetX = Float.NaN
	@JvmField
	var checkTargetOnTick = false

	/**
	 * Overshooting the target snaps worldX onto it and finishes the script; a NaN target means
	 * walk without a stop.
	 */
	private fun checkTargetX() {
		if (targetX.isNaN()) return
		// Direction 1 moves towards smaller x, direction 2 towards larger x
		if (creature.direction == 1) {
			if (creature.worldX < targetX) {
				creature.worldX = targetX
				finish()
			}
		}
		else {
			if (creature.worldX > targetX) {
				creature.worldX = targetX
				finish()
			}
		}
	}

	protected override fun doFinish() {
		bodyCon.armature.remove(::onLoopComplete)
		// A cancelled walk leaves the animation's play state as it was.
		if (isCancelled) return
		bodyCon.setPlay(false)
	}

	internal fun onLoopComplete(event: Event) {
		// controlPoint runs on every loop, even after the script has stopped running.
		creature.controlPoint()
		if (!isRunning) return
		onStep()
	}

	/**
	 * On step or cycle complete.
	 */
	private fun onStep() {
		if (checkTargetOnTick) return
		checkTargetX()
	}

	override fun doPlay(value: Boolean) {
		if (creature.isDisposed) return
		bodyCon.setPlay(value)
		if (value) resume()
	}

	/**
	 * Resume paused movement.
	 */
	private fun resume() {
		updateDirection()
	}

	override fun doStart() {
		bodyCon.setAnimationName("Profile")
		bodyCon.setAnimation(0, "walk", true)
		updateDirection()
		bodyCon.setPlay(isPlay)
		bodyCon.armature.add(::onLoopComplete)
	}

	protected override fun doTick(dt: Long) {
		// Holding a pressed creature freezes it when toHoldOnPress is set.
		if (creature.toHoldOnPress && creature.isPressed) return
		creature.worldX += creature.vx * dt
		if (!creature.targetSpeed.isNaN()) {
			val dv = (if (creature.speed < creature.targetSpeed) creature.acceleration else -creature.acceleration) * dt
			// A positive product means the step has not yet crossed the target. Example: speed 1,
			// target 2, acceleration 0.01, dt 16 gives dv 0.16, and (2 − 1.16)·0.16 > 0, so speed
			// becomes 1.16. Otherwise speed snaps to the target, and NaN ends the easing.
			if ((creature.targetSpeed - (creature.speed + dv)) * dv > 0) {
				creature.speed += dv
			}
			else {
				creature.speed = creature.targetSpeed
				creature.targetSpeed = Float.NaN
			}
			creature.updateXSpeed()
		}
		if (checkTargetOnTick) checkTargetX()
	}

	/**
	 * Set movement direction according to target.
	 */
	private fun updateDirection() {
		if (targetX.isNaN()) return
		// Direction 2 when the target lies to the right, otherwise 1; updateXSpeed then recomputes
		// the velocity.
		creature.direction = if (targetX > creature.worldX) 2 else 1
		creature.updateXSpeed()
	}
}
