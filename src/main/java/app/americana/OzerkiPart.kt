/*
 * Draws lit windows on a distant building group and keeps their colour in step with the
 * landscape's moment, location and light. On attach it creates a BuildingLights layer and fills
 * its window sheet through eight row builders. It then completes the sheet and runs update. Later
 * context changes rerun the whole update or only the light part, and play state goes straight to
 * the lights.
 */
package app.americana

import color.ColorTransformUtil
import observable.LandscapeContextDelta
import kotlin.math.ceil
import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart

class OzerkiPart(name: String = "ozerki") : LandscapePart(name) {
	/**
	 * Set only in doAttach, so update, updateLight and doPlay rely on attach having run first.
	 */
	private lateinit var lights: BuildingLights
	/**
	 * Window sheet owned by lights; every builder adds to it, and all of them must run before
	 * complete.
	 */
	private lateinit var sheet: BuildingWindowSheet
	/**
	 * One transform object, refilled by the context on each light update and then handed to the
	 * lights.
	 */
	private val lightTransform = ColorTransformUtil.create()

	init {
		// Uses the same 1200 distance that updateLight passes when colouring body, snow and
		// lights.
		setDistance(1200f)
	}

	/**
	 * Two grids, 3 rows of 2 and 3 rows of 3, give 15 windows. The column step rw + dx reduces to
	 * 24s − w, which is 15.7 at s = 1. The row step rh + dy is 56.1s − h, which is 15 at s = 1.
	 */
	private fun addFirstWindowRows() {
		val s = vectorScale
		val w = s * 8.3f
		val h = s * 41.1f
		val rw = s * 14.45f
		val rh = s * 6.9f
		val dx = 24 * s - (w + rw)
		val dy = 56.1f * s - (h + rh)
		var y = h
		val x = w
		for (j in 0 until 3) {
			// This shadows the outer x, so each row starts again at the left column.
			var x = x
			for (k in 0 until 2) {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				// Sizes are rounded up to whole units while positions stay fractional.
				sheet.addWindow(color, x, y, ceil(rw), ceil(rh))
				x += rw + dx
			}
			y += rh + dy
		}

		val w1 = s * 44.7f
		val h1 = s * 45.75f
		val rw1 = s * 14.3f
		val rh1 = s * 7.8f
		val dx1 = 60.25f * s - (w1 + rw1)
		val dy1 = 61.75f * s - (h1 + rh1)
		y = h1
		for (i in 0 until 3) {
			var x = w1
			for (j in 0 until 3) {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.addWindow(color, x, y, ceil(rw1), ceil(rh1))
				x += rw1 + dx1
			}
			y += rh1 + dy1
		}
	}

	/**
	 * 5 rows of 10 give 50 windows. Each is 95.95s/10 wide with dx 0, so a row is one unbroken
	 * 95.95s band.
	 */
	private fun addSecondWindowRows() {
		val s = vectorScale
		val w = s * 199.65f
		val h = s * 40.05f
		val rw = s * 95.95f / 10
		val rh = s * 6.95f
		val dx = 0f
		val dy = 55.05f * s - (h + rh)
		var y = h
		for (i in 0 until 5) {
			var x = w
			for (j in 0 until 10) {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.addWindow(color, x, y, ceil(rw), ceil(rh))
				x += rw + dx
			}
			y += rh + dy
			// After rows 1 and 2 the step grows by one unit that is not scaled by s.
			if (i == 1) y += 1f
			if (i == 2) y += 1f
		}
	}

	/**
	 * 3 rows of 8 give 24 windows, a touching band 67.65s wide.
	 */
	private fun addThirdWindowRows() {
		val s = vectorScale
		val w = 323 * s
		val h = s * 25.05f
		val rw = s * 67.65f / 8
		val rh = s * 6.65f
		val dx = 0f
		val dy = 40.05f * s - (h + rh)
		var y = h
		for (i in 0 until 3) {
			var x = w
			for (j in 0 until 8) {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.addWindow(color, x, y, ceil(rw), ceil(rh))
				x += rw + dx
			}
			y += rh + dy
		}
	}

	/**
	 * 2 rows, each with one window at w and three touching windows from 525.65s, give 8 windows.
	 */
	private fun addFourthWindowRows() {
		val s = vectorScale
		val w = s * 506.45f
		val h = s * 20.5f
		val rw = s * 9.65f / 1
		val rh = 6 * s
		val dx = 0f
		val dy = 34.5f * s - (h + rh)
		var y = h
		for (i in 0 until 2) {

			run {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.addWindow(color, w, y, ceil(rw).toFloat(), ceil(rh).toFloat())
			}
			var x = s * 525.65f
			for (j in 0 until 3) {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.addWindow(color, x, y, ceil(rw).toFloat(), ceil(rh).toFloat())
				x += rw + dx
			}
			y += rh + dy
		}
	}

	/**
	 * 3 rows of 12 give 36 windows. The row step is 21s, and the gap is 7.35s at s = 1.
	 */
	private fun addFifthWindowRows() {
		val s = vectorScale
		val w = s * 568.75f
		val h = 6 * s
		val rw = s * 91.5f / 12
		val rh = s * 7.65f
		val dx = 0f
		val dy = 21 * s - (h + rh)
		var y = h
		for (i in 0 until 3) {
			var x = w
			for (j in 0 until 12) {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.addWindow(color, x, y, ceil(rw), ceil(rh))
				x += rw + dx
			}
			y += rh + dy
		}
	}

	/**
	 * 4 rows of 2 give 8 windows. The column step is 756.5s − 725.1s = 31.4s.
	 */
	private fun addSixthWindowRows() {
		val s = vectorScale
		val w = s * 725.1f
		val h = s * 46.7f
		val rw = s * 22.3f
		val rh = s * 6.5f
		val dx = s * 756.5f - (w + rw)
		val dy = s * 61.7f - (h + rh)
		var y = h
		for (i in 0 until 4) {
			var x = w
			for (j in 0 until 2) {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.addWindow(color, x, y, ceil(rw), ceil(rh))
				x += rw + dx
			}
			y += rh + dy
		}
	}

	/**
	 * 4 rows of 3, then 2 rows of 2 with the same variables reassigned, give 16 windows.
	 */
	private fun addSeventhWindowRows() {
		val s = vectorScale
		var w = s * 1009.35f
		var h = s * 54.45f
		var rw = s * 14.2f
		var rh = s * 6.1f
		var dx = s * 1024.8f - (w + rw)
		var dy = s * 66.45f - (h + rh)
		var y = h
		for (j in 0 until 4) {
			var x = w
			for (i in 0 until 3) {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.addWindow(color, x, y, ceil(rw), ceil(rh))
				x += rw + dx
			}
			y += rh + dy
		}

		w = s * 1063.95f
		h = s * 49.7f
		rw = s * 12.9f
		rh = 6 * s
		dx = 1078f * s - (w + rw)
		dy = s * 61.7f - (h + rh)
		y = h
		for (j in 0 until 2) {
			var x = w
			for (i in 0 until 2) {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.addWindow(color, x, y, ceil(rw), ceil(rh))
				x += rw + dx
			}
			y += rh + dy
		}
	}

	/**
	 * 6 rows of 8 give 48 windows across a 55.7s band.
	 */
	private fun addEighthWindowRows() {
		val s = vectorScale
		val w = s * 1142.9f
		val h = s * 40.3f
		val rw = s * 55.7f / 8
		val rh = s * 7.05f
		val dx = 0f
		val dy = 54.3f * s - (h + rh)
		var y = h
		for (i in 0 until 6) {
			var x = w
			for (j in 0 until 8) {
				sheet.currentRoomCount++
				val color = BlFactory.randomiseDistantWindowColor()
				sheet.addWindow(color, x, y, ceil(rw), ceil(rh))
				x += rw + dx
			}
			y += rh + dy
		}
	}

	/**
	 * Copies moment and location info into the lights, then recomputes colours.
	 */
	private fun update() {
		lights.moment = context.moment
		val locationInfo = context.getLocation().info
		lights.locationInfo = locationInfo
		updateLight()
	}

	private fun updateLight() {
		val container = container
		// Snow is optional, but body is required: checkNotNull throws IllegalStateException when
		// it is missing.
		val body = container.getChildByNameOrNull("body")
		val snow = container.getChildByNameOrNull("snow")
		if (snow != null) setDistanceColorTransform(snow, 1200f, "snow")
		setDistanceColorTransform(checkNotNull(body), 1200f)
		// The "light" variant gives the window glow its own transform, separate from the body's.
		context.computeColorTransform(lightTransform, 1200f, "light")
		lights.updateAirColorTransform(lightTransform)
	}

	override fun doAttach() {
		// 205 equals the windows the eight builders add: 15+50+24+8+36+8+16+48.
		lights = BuildingLights(205)
		sheet = lights.windowSheet
		lights.name = "ozerki_lights"
		container.addChild(lights)

		addFirstWindowRows()
		addSecondWindowRows()
		addThirdWindowRows()
		addFourthWindowRows()
		addFifthWindowRows()
		addSixthWindowRows()
		addSeventhWindowRows()
		addEighthWindowRows()

		// Called after all eight builders, so no window is added to a completed sheet.
		sheet.complete()

		update()
	}

	override fun doDetach() {
		container.removeChild(lights)
		// Must be non-null here, because !! throws otherwise. It is then cleared.
		dob!!.dispose()
		dob = null
	}

	/**
	 * A full change reloads moment and location, while a light-only change just recomputes colour
	 * transforms.
	 */
	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		if (delta.all) {
			update()
			return
		}
		if (delta.light) {
			updateLight()
		}
	}

	override fun doPlay(play: Boolean) {
		lights.setPlay(play)
	}
}
