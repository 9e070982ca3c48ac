/*
 * Picks a random straight flight segment across the plane box and returns it as a Rect from start
 * to end. The angle is either a fixed Float or a FloatRange sampled on each call. The result is
 * shifted by box.y so it is relative to the box.
 */
package sky.planes

import app.common.FloatRange
import app.nav.Rect
import app.random.RandomUtil
import kotlin.math.PI
import kotlin.math.tan
import random.RandomSource

class PlaneBounds(private val box: PlaneBox) {

	private var angle: Any = 5

	fun computeBounds(): Rect {

		var width = box.width
		var height = box.height

		// reading angle
		var a = if (angle is FloatRange) RandomUtil.randomBetween((angle as FloatRange).start, (angle as FloatRange).end) else angle as Float

		var x1: Float
		var y1: Float
		var x2: Float

		val planeRandom = RandomSource.instance
		// determining start and end randomly
		if (planeRandom.nextFloat() < 0.3f) {
			x1 = planeRandom.nextFloat() * width
			if (x1 < width / 2) {
				x2 = width
			} else {
				x2 = 0f
				// Heading toward x = 0 mirrors the angle to 180 - a, e.g. 4 becomes 176.
				a += (90 - a) * 2
			}
			y1 = 0f
		} else {
			if (planeRandom.nextFloat() < 0.5f) {
				x1 = 0f
				x2 = width
			} else {
				x1 = width
				x2 = 0f
				a += (90 - a) * 2
			}
			if (planeRandom.nextFloat() < 0.5f) {
				y1 = RandomUtil.randomBetween(0f, Math.max(0f, height - (width * tan(5f * PI / 180)).toFloat()))
			} else {
				// Negating the angle reverses the vertical slope, so the start is kept at least
				// minY from zero.
				a = -a
				val minY = (width / 2 * tan(5f * PI / 180)).toFloat()
				y1 = RandomUtil.randomBetween(minY, Math.max(minY, height))
			}
		}

		// computing x2,y2 assuming they are on line given by x1,y1 and angle
		val tan = tan(a * PI / 180).toFloat()
		// !tan || (x2-x1)*tan<(height-y1)
		var y2: Float
		// If the line would reach y = height before x2, it ends there instead. For example, with
		// width 1000, height 50, y1 0 and a 5: 1000 × 0.0875 = 87.5 ≥ 50, so x2 ≈ 571 and y2 = 50.
		if (tan != 0f && !((x2 - x1) * tan < height - y1)) {
			x2 = x1 + (height - y1) * (1 / tan)
			y2 = height.toFloat()
		} else {
			y2 = y1 + (x2 - x1) * tan
		}

		y1 -= box.y
		y2 -= box.y
		return Rect(x1, y1, x2, y2)
	}

	fun setAngle(value: Any) {
		angle = value
	}
}
