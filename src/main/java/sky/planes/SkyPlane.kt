/*
 * Draws one plane (body, red light and trail sprites) and moves it along a segment given by
 * PlaneBox. Construction registers it with the box. A frame timer ticking every 1000 / 25 /
 * density ms positions it by progress and disposes it once progress reaches 1. updateLight
 * recolors it from the sun altitude and sky gradient.
 */
package sky.planes

import app.common.App
import app.common.DebugFlags
import app.nav.Rect
import app.sound.DelayTimer
import app.theme.SkyModel
import color.ColorPicker
import color.SunlightSample
import color.applyColorOverlay
import color.applyColorTint
import kotlin.math.PI
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RenderTextureDrawer as SubTexture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite

class SkyPlane(private val box: PlaneBox) {

	val container: DisplayContainer
	lateinit var plane: DisplayContainer
	lateinit var body: TextureSprite
	lateinit var trace: TextureSprite
	lateinit var redLightImage: TextureSprite

	private var bounds = Rect(0f, 0f, 200f, 0f)
	private val planeRect = Rect(0f, 0f, 0f, 0f)
	private val lightSample = SunlightSample()
	private val blinkTimer = DelayTimer(1)

	private var startTime = App.timeMillis
	private val frameTimer = DelayTimer((1000 / 25 / DebugFlags.density).toLong())
	private var scale = 1f
	private var speed = 100f

	private val tickListener: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(event: Event) {
			updateTransform()
			if (progress >= 1.0) dispose()
		}
	}

	/**
	 * Keeps the red light shown for 400 ms and hidden for 1000 ms, both scaled by density,
	 * restarting the delay after each toggle.
	 */
	private val blinkListener: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(event: Event) {
			redLightImage.isVisible = !redLightImage.isVisible
			blinkTimer.delay = ((if (redLightImage.isVisible) 400 else 1000) * DebugFlags.density).toLong()
			blinkTimer.reset()
			blinkTimer.start()
		}
	}

	/**
	 * Elapsed seconds divided by density, times speed, over planeRect.dz(). It is 0 when speed is
	 * 0, and can exceed 1 until the next tick disposes the plane.
	 */
	val progress: Float
		get() = if (speed == 0f) 0f
			else (App.timeMillis - startTime) / DebugFlags.density / 1000f * speed / planeRect.dz()

	init {
		container = createPlane()
		frameTimer.event.add(tickListener)
		frameTimer.start()
		blinkTimer.event.add(blinkListener)
		updateBounds()
		box.registerPlane(this)
		updateTransform()
		updateLight()
	}

	private fun createPlane(): DisplayContainer {
		val result = DisplayContainer()
		result.name = "plane" + box.planeCount
		plane = DisplayContainer()
		plane.name = "plane"
		result.addChild(plane)
		val atlas: TextureAtlas = box.classicSky.atlas
		val bodyTexture = atlas.findRegion("plane1") as SubTexture
		body = TextureSprite(bodyTexture)
		// Scales the body so its drawn width is 15; the red light's offset and size use the same
		// factor.
		val scale = 15f / body.width * 1f
		body = body
		body.pivotX = 3.3f
		body.pivotY = 14.5f
		plane.addChild(body)
		body.scaleX = scale
		body.scaleY = scale

		var texture = atlas.findRegion("plane_red_light") as SubTexture
		redLightImage = TextureSprite(texture)
		redLightImage.x = 18.7f * scale
		redLightImage.y = 7.8f * scale
		redLightImage.pivotX = redLightImage.width / 2
		redLightImage.pivotY = redLightImage.height / 2
		plane.addChild(redLightImage)
		val lightScale = scale * 4f
		redLightImage.scaleX = lightScale
		redLightImage.scaleY = lightScale

		texture = atlas.findRegion("plane_trace_1") as SubTexture
		trace = TextureSprite(texture)
		trace.x = 0f
		trace.y = trace.height / 2
		trace.rotation = -PI.toFloat()
		plane.addChild(trace)
		return result
	}

	private fun updateTransform() {
		val progress = this.progress
		val c = plane
		// bounds.angle() is used as degrees and shifted so negatives down to -360 land in 0–360.
		// Headings strictly between 90 and 270 flip scaleY so the sprite is not mirrored upside
		// down.
		val da = (bounds.angle() + 360) % 360
		c.scaleX = scale
		c.scaleY = scale
		if (da > 90 && da < 270) {
			c.scaleY = -c.scaleY
		}
		c.x = planeRect.from.x + planeRect.dx() * progress
		c.y = planeRect.from.y + progress * planeRect.dy()
		c.rotation = (da * PI / 180).toFloat()
	}

	/**
	 * Extends bounds into planeRect: the start moves back by the body width and the end forward by
	 * the trail width, each along the bounds direction through dx/dz and dy/dz. Nothing changes
	 * when dz is 0.
	 */
	private fun updateBounds() {
		val bodyWidth = body.width * plane.scaleX
		val dx = bounds.dx()
		val dy = bounds.dy()
		val dz = bounds.dz()
		if (dz == 0f) return

		// updating start of SkyPlane rectangle
		var p = bounds.from
		planeRect.setFrom(p.x - dx * (bodyWidth) / dz, p.y - dy * (bodyWidth) / dz)

		// updating end of SkyPlane rectangle
		val traceWidth = trace.width * plane.scaleX
		p = bounds.to
		planeRect.setTo(p.x + dx * traceWidth / dz, p.y + dy * traceWidth / dz)
	}

	/**
	 * Removing itself from the box's list is what lets PlaneBox.removeAllPlanes end.
	 */
	fun dispose() {
		frameTimer.event.remove(tickListener)
		frameTimer.stop()
		blinkTimer.event.remove(blinkListener)
		blinkTimer.stop()
		if (container.parent == box) box.removeChild(container)
		box.removePlane(this)
	}

	fun setProgress(value: Float) {
		// Back-dates startTime by value × dz / speed seconds. For example, value 0.5, dz 300 and
		// speed 15 gives 10000 ms.
		val progressMillis = (value * (planeRect.dz() / speed * 1000f)).toLong()
		startTime = App.timeMillis - progressMillis
		updateTransform()
	}

	fun setBounds(value: Rect) {
		bounds = value
		updateBounds()
		updateTransform()
	}

	fun setScale(scale: Float) {
		this.scale = scale
		updateBounds()
		updateTransform()
	}

	fun setSpeed(value: Float) {
		speed = value
	}

	fun setRunning(value: Boolean) {
		if (frameTimer.isRunning == value) return
		frameTimer.isRunning = value
	}

	/**
	 * It is dark when sun altitude + 5 is below 0. The body is tinted at strength 1 in darkness
	 * and 0.3 otherwise, and the trail at 0.5. Only in darkness is the red light shown, blinking
	 * and overlaid with white. sunlight is 0 when the gradient sample at the box's vertical middle
	 * has ratio 0.
	 */
	fun updateLight() {
		val lc = box.landscapeContext
		val sunAltitude = lc.environment.astro.sunMoonState.sun.altitude + 5.0
		val colorIndex = lc.colorGradients.lightGradient().get(sunAltitude.toFloat()) as Int
		val t = box.y + box.height / 2
		val sunlightSample = box.skyModel.gradientCache.sample(t, lightSample)
		val sunlightRatio = sunlightSample.ratio
		val sunlight = if (sunlightRatio == 0f) 0 else ColorPicker.pick(sunlightSample.index, SkyModel.lightAlpha(sunlightRatio))
		val darkness = sunAltitude < 0
		val stage = checkNotNull(box.stage)
		val ct = stage.v

		applyColorTint(ct, colorIndex, sunlight, if (!darkness) 0.3f else 1f)
		body.colorTransform = ct
		applyColorTint(ct, colorIndex, sunlight, 0.5f)
		trace.colorTransform = ct

		redLightImage.isVisible = darkness
		blinkTimer.isRunning = darkness
		if (darkness) {
			applyColorOverlay(ct, 0xffffff, sunlight)
			redLightImage.colorTransform = ct
		}
	}
}
