package app.gl

import rs.lib.mp.event.Signal

open class Projection2 {
	private var focal = 0f
	private var eyeDistance = 0f
	private var originX = 0f
	private var originY = 0f
	@JvmField var zoom = 1f
	private var depth = 0f
	private var projectionEnabled = true
	private var viewEnabled = true
	@JvmField var changed = Signal<Any>()

	fun toLocalX(x: Float, scale: Float): Float {
		// A NaN focal turns the projection off, so coordinates pass through unchanged.
		if (projectionEnabled == false || focal.isNaN()) return x
		return (x - originX).times(scale).div(focal)
	}

	fun toLocalY(y: Float, scale: Float): Float {
		if (viewEnabled == false || focal.isNaN()) return y
		val value = y - originY - eyeDistance
		// This is the inverse of projectY, assuming scale stands for the point's depth z.
		return (scale * value + focal * eyeDistance) / focal
	}

	fun getZoomFactor(f: Float): Float {
		// With no depth set, zoom is relative to focal; otherwise to depth, and a zero f yields 1
		// rather than dividing by zero.
		if (depth == 0f) return focal / f
		return if (f == 0f) 1f else depth / f
	}

	fun setFrustum(a: Float, l: Float, n: Float, f: Float) {
		val d = l * a
		// Solves for focal and eye distance so that the projection agrees with a frustum defined
		// by a, l, n and f.
		val s = f * l * (n - a) / (f * n - d)
		eyeDistance = d / (l - s)
		focal = s
	}

	fun project(worldPos: Vec3): Vector2 {
		val x = projectX(worldPos.x, worldPos.z)
		val y = projectY(worldPos.y, worldPos.z)
		return Vector2(x, y)
	}

	/**
	 * The screen x of the world point (x, 0, z); the same as [projectX].
	 */
	fun project(x: Float, z: Float): Float = projectX(x, z)

	fun project(x: Int, z: Float): Float = projectX(x.toFloat(), z)

	fun projectX(x: Float, z: Float): Float {
		if (projectionEnabled == false) return x
		return if (focal.isNaN() == false) originX + x * focal / z else x
	}

	open fun projectY(y: Float, z: Float): Float {
		if (viewEnabled == false) return y
		// A zero z would divide by zero, so the input is returned as it is.
		if (z == 0f) return y
		return if (focal.isNaN() == false)
			originY + y + (eyeDistance - y) * (z - focal) / z else y
	}

	open fun invalidate() {}

	fun getDepth() = depth

	/**
	 * Inverse of projectY with y = 0: it finds the z at which a screen y is reached.
	 */
	fun computeDepth(f: Float): Float =
		-(focal * eyeDistance) / (f - originY - eyeDistance)

	/** The depth at which a screen y lies on the ground (y = 0); computeDepth under the village's names. */
	fun depthAt(screenY: Float): Float = computeDepth(screenY)

	fun unprojectZ(screenY: Float): Float = computeDepth(screenY)

	/** The world x that projects to screen x at depth z; toLocalX under the village's names. */
	fun screenToWorldX(screenX: Float, z: Float): Float = toLocalX(screenX, z)

	fun unprojectX(screenX: Float, z: Float): Float = toLocalX(screenX, z)

	/** The world y that projects to screen y at depth z; toLocalY under the village's names. */
	fun screenToWorldY(screenY: Float, z: Float): Float = toLocalY(screenY, z)

	fun unprojectY(screenY: Float, z: Float): Float = toLocalY(screenY, z)

	/** How much a world length at depth z grows on screen: projectX's factor focal / z. */
	fun scaleAt(z: Float): Float {
		if (projectionEnabled == false || focal.isNaN()) return 1f
		return focal / z
	}

	fun getScale(z: Float): Float = scaleAt(z)

	fun setFocalFromSize(width:Int, height:Int, f:Float) { focal = width * f / height }
	fun setEyeDistance(value: Float) { eyeDistance = value }
	fun setFocal(value: Float) { focal = value }
	fun setDepth(value: Float) { depth = value }
	fun setOriginX(value: Float) { originX = value }
	fun setOriginY(value: Float) { originY = value }
	fun setProjectionEnabled(value: Boolean) { projectionEnabled = value }
	fun setViewEnabled(value: Boolean) { viewEnabled = value }
}
