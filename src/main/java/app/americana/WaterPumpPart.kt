/*
 * Animates a water pump whose wheel turns at a rate set by sun elevation, and whose body, wheel
 * and vane share one colour transform. On attach it looks up its child objects, runs update, and
 * adds a ticker listener that turns the wheel each tick. Detach removes that listener. Changes to
 * everything, weather or light rerun update.
 */
package app.americana

import color.ColorTransformUtil
import kotlin.math.PI
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

class WaterPumpPart : LandscapePart("waterPump") {
	private lateinit var body: DisplayObject
	private var snow: DisplayObject? = null
	private lateinit var wheel: DisplayObject
	private lateinit var vane: DisplayObject
	/**
	 * Rotation added per second of ticker delay, recomputed in each update.
	 */
	private var wheelAngle = 0f

	private fun update() {
		val angle = context.sunElevation
		// Wheel speed grows with the square of the angle and keeps its sign
		wheelAngle = (angle * angle * PI / 180).toFloat()
		// Squaring drops the sign, so it is put back here: elevation 10 gives about 1.745, and −10
		// gives about −1.745.
		if (angle < 0) wheelAngle = -wheelAngle
		val bodyColorTransform = body.requestColorTransform()
		context.computeColorTransform(bodyColorTransform, 1200f)
		body.applyColorTransform()
		val wheelColor = wheel.requestColorTransform()
		// Wheel and vane copy the body's result instead of computing their own, so all three stay
		// identical.
		bodyColorTransform.copyInto(wheelColor)
		wheel.applyColorTransform()
		bodyColorTransform.copyInto(vane.requestColorTransform())
		vane.applyColorTransform()
		// Snow is optional and gets the separate "snow" transform.
		if (snow != null) {
			val snowColorTransform = snow!!.requestColorTransform()
			context.computeColorTransform(snowColorTransform, 1200f, "snow")
			snow!!.applyColorTransform()
		}
	}

	override fun doAttach() {
		val body = container.getChildByNameOrNull("body")
		this.snow = container.getChildByNameOrNull("snow")
		// Without a body child the whole container is coloured as the body.
		this.body = body ?: container
		vane = container.getChildByName("vane")
		wheel = container.getChildByName("wheel")

		update()
		// Added after update, so the first tick already uses a computed wheelAngle.
		context.ticker.onTick.add(rotationListener)
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		if (delta.all || delta.weather || delta.light) update()
	}

	private val rotationListener = object : EventListener<Event> {
		override fun onEvent(event: Event) {
			// delayTime is divided by 1000, making wheelAngle the turn per 1000 units of ticker
			// delay.
			val dt = context.ticker.delayTime / 1000f
			wheel.rotation += wheelAngle * dt
		}
	}

	override fun doDetach() {
		// Without this the listener would keep rotating the wheel after detach.
		context.ticker.onTick.remove(rotationListener)
	}
}
