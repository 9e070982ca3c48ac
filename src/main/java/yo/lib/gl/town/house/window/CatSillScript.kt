/*
 * Adds mc to parent at a random x within [left, right], inset by a quarter of mc's width on each
 * side. It moves mc from y1 to y2 over inTime, holds it for a random delay from DELAY_RANGE, and
 * moves it back over outTime. Then it finishes, and doFinish removes mc unless parent is disposed.
 */
package yo.lib.gl.town.house.window

import app.random.RandomUtil
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.script.Script
import yo.lib.gl.town.house.window.CatSillScriptKt.getDELAY_RANGE

class CatSillScript constructor(private val parent: DisplayContainer) : Script() {
	@JvmField
	var left = 0f
	@JvmField
	var right = 100f
	lateinit var mc: DisplayObject
	@JvmField
	var y1 = 0f
	@JvmField
	var y2 = 0f
	var inTime = 100f
	var outTime = 100f
	@JvmField
	var tapSoundName: String? = null
	private var time = 0f
	private var delayTime = 0f

	protected override fun doFinish() {
		if (parent.isDisposed) return
		parent.removeChild(mc)
	}

	protected override fun doStart() {
		time = 0f
		tapSoundName = RandomUtil.randomElement(tapSoundNames)
		delayTime = RandomUtil.randomInRange(getDELAY_RANGE())
		val x1 = left + DisplayUtils.getWidth(mc) / 4
		val x2 = right - DisplayUtils.getWidth(mc) / 4
		mc.x = RandomUtil.randomBetween(x1, x2)
		mc.y = y1
		parent.addChild(mc)
	}

	/**
	 * During the first phase t runs from -inTime to 0, so t / inTime + 1 goes from 0 to 1. For
	 * example, with inTime 100 and time 25, mc is 0.25 of the way from y1 to y2.
	 */
	override fun doTick(l: Long) {
		time += l.toFloat()
		var t = time - inTime
		if (t < 0) {
			mc.y = y1 + (y2 - y1) * (t / inTime + 1)
			return
		}
		t -= delayTime
		if (t < 0) {
			mc.y = y2
			return
		}
		t -= outTime
		if (t < 0) {
			mc.y = y2 + (y1 - y2) * (t / outTime + 1)
			return
		}
		finish()
	}

	companion object {
		private val tapSoundNames = arrayOf("cat-01")
	}
}
