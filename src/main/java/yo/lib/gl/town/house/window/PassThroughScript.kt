/*
 * Slides mc from half its width outside one end of [left, right] to half its width past the other
 * end. A positive speed moves it rightward from the left end, and any other speed moves it
 * leftward. Once x is clamped at the far end, the script finishes and removes mc.
 */
package yo.lib.gl.town.house.window

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.script.Script

class PassThroughScript constructor(private val parent: DisplayContainer) : Script() {
	var left = 0f
	var right = 100f
	lateinit var mc: DisplayObject
	var speed = 1f
	private var x1 = 0f
	private var x2 = 0f
	private var x = 0f

	protected override fun doFinish() {
		if (parent.isDisposed) return
		parent.removeChild(mc)
	}

	protected override fun doStart() {
		x1 = left - DisplayUtils.getWidth(mc) / 2
		x2 = right + DisplayUtils.getWidth(mc) / 2
		x = if (speed > 0) x1 else x2
		mc.x = x
		parent.addChild(mc)
	}

	override fun doTick(l: Long) {
		// dx is speed per 1000 units of l. For example, speed 50 and l 20 give a dx of 1.
		val dx = speed * l / 1000f
		x += dx
		var finished = true
		if (dx > 0) {
			if (x > x2) x = x2
			else finished = false
		} else {
			if (x < x1) x = x1
			else finished = false
		}
		mc.x = x
		if (finished) finish()
	}
}
