/*
 * Owns the planes flying in one sky layer and keeps them only while the sky model is not overcast.
 * Becoming visible or active sets needsLayout, and doLayout then spawns the first planes partway
 * along their paths. While content plays, a 60 s timer may add further planes. Each SkyPlane adds
 * itself to planes through registerPlane and leaves through removePlane in its dispose.
 */
package sky.planes

import app.common.FloatRange
import app.common.Log2
import app.diagnostics.CrashReporter
import app.random.RandomUtil
import app.sound.DelayTimer
import app.theme.SkyModelDelta
import random.RandomSource
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import sky.ClassicSky
import sky.Sky
import yo.lib.mp.gl.landscape.sky.SkyObject

class PlaneBox(sky: Sky) : SkyObject(sky) {

	private var active = false
	private var needsLayout = false
	private val updateTimer = DelayTimer(60_000)
	private val planes = ArrayList<SkyPlane>()
	private val bounds = PlaneBounds(this)

	/**
	 * Runs on each 60 s updateTimer tick while content plays. It adds a plane with probability 1
	 * when at most one plane exists and 0.25 otherwise, but only if the stage exists, width is a
	 * number and the box is active.
	 */
	private val sunListener: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(event: Event) {
			if (stage == null) {
				CrashReporter.recordException(IllegalStateException("getStage() is null"))
				return
			}
			var scale = getPlaneScale()
			if (RandomSource.instance.nextFloat() >= scale) return
			if (width.isNaN()) return
			if (!active) return

			createPlane()
		}
	}

	val classicSky: ClassicSky
		get() = sky as ClassicSky

	val planeCount: Int
		get() = planes.size

	init {
		bounds.setAngle(FloatRange(2f, 5f))
	}

	/**
	 * Places the first planes at random points along their paths: none 20% of the time, otherwise
	 * two with chance 0.3. That gives 0, 1 or 2 planes at 20%, 56% and 24%.
	 */
	private fun spawnPlanes() {
		var r = RandomSource.instance.nextFloat()
		if (r < 0.2f) return
		val count = if (RandomSource.instance.nextFloat() < 0.3f) 2 else 1
		for (i in 0 until count) {
			val plane = createPlane()
			plane.setProgress(RandomSource.instance.nextFloat())
		}
	}

	/**
	 * Ends only because SkyPlane.dispose calls removePlane, which takes planes[0] out of the list.
	 */
	private fun removeAllPlanes() {
		while (planes.size != 0) {
			planes[0].dispose()
		}
	}

	private fun createPlane(): SkyPlane {
		val plane = SkyPlane(this)
		plane.setBounds(bounds.computeBounds())
		val trace = plane.trace
		// Trail length is 100–500, scale is 1.4 × [0.4, 0.8] = 0.56–1.12, and speed is 10–25.
		val len = RandomSource.instance.nextFloat() * (500 - 100) + 100
		trace.setSize(len, trace.height)
		val r = RandomUtil.randomBetween(0.4f, 0.8f)
		val scale = 1.4f * r
		plane.setScale(scale)
		plane.setSpeed(RandomSource.instance.nextFloat() * (25 - 10) + 10.toFloat())
		plane.setRunning(true)
		addChild(plane.container)
		return plane
	}

	private val isDark: Boolean get() = !skyModel.isOvercast()

	private fun getPlaneScale(): Float = if (planes.size > 1) 0.25f else 1f

	private fun updateLight() {
		val n = planes.size
		for (i in 0 until n) {
			planes[i].updateLight()
		}
	}

	/**
	 * Becoming inactive removes every plane; becoming active defers spawning to doLayout through
	 * needsLayout.
	 */
	override fun onSkyModelDelta(e: DeltaEvent) {
		val delta = (e.delta as SkyModelDelta)
		val isActiveNew = isDark
		if (active != isActiveNew) {
			active = isActiveNew
			if (!active) {
				removeAllPlanes()
			} else {
				needsLayout = true
				invalidate()
			}
		}
		if (!active) return // no need to react to light and color change when inactive
		val dirtyFlags = delta.contextDelta
		if (dirtyFlags == null) return
		if (dirtyFlags.sky || dirtyFlags.light || dirtyFlags.time) {
			updateLight()
		}
	}

	override fun doContentPlay(value: Boolean) {
		val n = planes.size
		for (i in 0 until n) {
			planes[i].setRunning(value)
		}
		if (value) {
			updateTimer.start()
			updateTimer.event.add(sunListener)
		} else {
			updateTimer.stop()
			updateTimer.event.remove(sunListener)
		}
	}

	/**
	 * Every time content becomes visible, existing planes are cleared and, if active, respawned on
	 * the next layout.
	 */
	override fun doContentVisible(value: Boolean) {
		if (!value) return
		active = isDark
		needsLayout = active
		removeAllPlanes()
		invalidate()
	}

	override fun doDispose() {
		removeAllPlanes()
		updateTimer.stop()
		super.doDispose()
	}

	override fun doLayout() {
		if (needsLayout) {
			needsLayout = false
			if (active) spawnPlanes()
		}
	}

	fun registerPlane(plane: SkyPlane) {
		planes.add(plane)
	}

	fun removePlane(plane: SkyPlane) {
		val idx = planes.indexOf(plane)
		if (idx == -1) {
			Log2.logSevere("planeRemoved(), plane not found")
		} else {
			planes.removeAt(idx)
		}
	}

	fun addPlane() {
		createPlane()
	}
}
