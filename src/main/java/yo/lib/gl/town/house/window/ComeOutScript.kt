/*
 * Shows mc in parent for a random time from DELAY_RANGE. Over inTime it fades in while growing
 * from scale1 to scale2 and sliding between two random x positions inside [left, right]. Over
 * outTime it reverses: it shrinks, slides back and fades out. Then it finishes, and doFinish
 * removes mc.
 */
package yo.lib.gl.town.house.window

import app.common.FloatRange
import app.common.Log2
import app.random.RandomUtil
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.script.Script
import kotlin.math.min

class ComeOutScript : Script {
	var left = 0f
	var right = 100f
	lateinit var mc: DisplayObject
	var y1 = 0f
	var y2 = 0f
	var inTime = 3000f
	var outTime = 1000f
	var symbolScale = 1f
	var scale1 = 0.75f
	var scale2 = 1f
	var flip = false
	private var time = 0f
	private var x1 = 0f
	private var x2 = 0f
	private var delayTime = 0f
	var subjectType = 0
	var tapSoundName: String? = null
	private val parent: DisplayContainer

	constructor(parent: DisplayContainer) {
		this.parent = parent
	}

	protected override fun doFinish() {
		if (parent.isDisposed) return
		if (mc.parent !== parent) {
			Log2.logSevere("bad parent, mc.parent=" + mc.parent)
		} else {
			parent.removeChild(mc)
		}
	}

	protected override fun doStart() {
		// MAN picks a man sound, and any other subjectType, WOMAN and SKELETON included, picks a
		// woman sound.
		tapSoundName = if (subjectType == MAN) RandomUtil.randomElement(manTapSoundNames) else RandomUtil.randomElement(womanTapSoundNames)
		time = 0f
		delayTime = RandomUtil.randomInRange(DELAY_RANGE)
		mc.scaleX = symbolScale
		if (flip) mc.scaleX = -mc.scaleX
		mc.scaleY = symbolScale
		// The x bounds are computed while the scale is symbolScale, before mc is shrunk to its
		// starting scale1.
		val leftX = left + DisplayUtils.getWidth(mc) / 4
		val rightX = right - DisplayUtils.getWidth(mc) / 4
		mc.scaleX = symbolScale * scale1
		mc.scaleY = symbolScale * scale1
		x1 = RandomUtil.randomBetween(leftX, rightX)
		x2 = RandomUtil.randomBetween(leftX, rightX)
		mc.x = x1
		mc.y = y1
		mc.alpha = 0f
		parent.addChild(mc)
	}

	/**
	 * p = t / inTime + 1 rises from 0 to 1. For example, with the defaults and time 1500, p is
	 * 0.5, the scale is symbolScale*0.875 and alpha is 0.5.
	 */
	override fun doTick(l: Long) {
		time += l.toFloat()
		var t = time - inTime
		if (t < 0) {
			mc.scaleX = symbolScale * (scale1 + (scale2 - scale1) * (t / inTime + 1))
			mc.scaleY = mc.scaleX
			mc.x = x1 + (x2 - x1) * (t / inTime + 1)
			mc.alpha = min(1f, t / inTime + 1)
			return
		}
		t -= delayTime
		if (t < 0) return
		t -= outTime
		// This uses the same p over outTime, mirrored: the scale goes from scale2 to scale1, x
		// from x2 to x1, and alpha from 1 to 0.
		if (t < 0) {
			mc.scaleX = symbolScale * (scale1 + (scale2 - scale1) * (1 - (t / outTime + 1)))
			mc.scaleY = mc.scaleX
			mc.x = x2 + (x1 - x2) * (t / outTime + 1)
			mc.alpha = min(1f, 1 - (t / outTime + 1))
			return
		}
		finish()
	}

	companion object {
		const val MAN = 1
		const val WOMAN = 2
		const val SKELETON = 3
		private val manTapSoundNames = arrayOf("man_gasp-01", "man_gasp-02")
		private val womanTapSoundNames = arrayOf("woman_hmm-01", "woman_hmm-02")
		val DELAY_RANGE = FloatRange(2000f, 60000f)
	}
}
