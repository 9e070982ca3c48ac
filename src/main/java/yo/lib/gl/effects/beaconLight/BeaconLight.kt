/*
 * Draws a beacon from a lamp sprite and a ray sprite whose quad BeaconRay reshapes from the
 * current angle. tick advances the angle in degrees and fades the lamp by the cosine of the angle.
 * updateLight applies ctv, combined with the lamp alpha, to the lamp, and the plain ctv to the
 * ray.
 */
package yo.lib.gl.effects.beaconLight

import color.ColorTransformUtil
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureSprite
import app.common.DebugFlags
import kotlin.math.PI
import kotlin.math.cos

/**
 * Beacon light with rotating ray.
 */
class BeaconLight(private val lampImage: TextureSprite, private val rayImage: TextureSprite) : DisplayContainer() {
	private var angle = 0f
	private var angleDelta = 1.7f
	private var lampAlpha = 1f
	@JvmField
	var ctv = ColorTransformUtil.identity()
	private val rayLight: BeaconRay

	init {
		setInteractive(false)
		rayLight = BeaconRay(rayImage)
		addChild(rayImage)
		rayLight.setAngle(angle)
		addChild(rayImage)
		addChild(lampImage)
	}

	private fun updateLight() {
		// The combined transform is written into the stage's v matrix before it is handed to the
		// lamp.
		val m = Stage.getInstance().v
		ColorTransformUtil.combine(ctv, lampAlpha, false, m)
		lampImage.setColorTransform(m)
		rayImage.setColorTransform(ctv)
	}

	fun setAngle(value: Float) {
		angle = value
		rayLight.setAngle(angle)
	}

	fun tick(dt: Long) {
		// With angleDelta 1.7, dt 20 and slowdown 1, the angle grows by 1.7 degrees per tick; past
		// 360 it restarts at 0.
		var a = angle + angleDelta * dt / 20 / DebugFlags.animationSlowdown
		if (a > 360) a = 0f
		setAngle(a)
		lampAlpha = 0f
		// The lamp shows only within 90 degrees of angle 0, full at 0 and fading to zero at 90 and
		// 270.
		if (angle < 90 || angle > 270) {
			val rad = angle * PI / 180
			lampAlpha = cos(rad).toFloat()
		}
		updateLight()
	}

	/**
	 * Call after changing ctv so that both sprites pick up the new color transform.
	 */
	fun ctvUpdated() {
		updateLight()
	}

	public override fun doDispose() {
	}

	fun setAngleDelta(value: Float) {
		angleDelta = value
	}

	fun setRayLength(value: Float) {
		rayLight.setRayLength(value)
	}

	fun setVectorScale(value: Float) {
		rayLight.vectorScale = value
	}

	companion object {
		const val LAMP_ID = "BeaconLight_Lamp"
		const val RAY_ID = "BeaconLight_Ray"
	}
}
