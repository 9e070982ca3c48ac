/*
 * Base for the GL rain and snow sheets, holding the diagonal, wind, play and density values they
 * read while drawing. Size and density changes call onRefresh only when the value actually
 * differs. Turning visible calls onInvalidate, leaving all buffer rebuilding to subclasses.
 */
package precipitation

import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture
import kotlin.math.sqrt

abstract class SheetBase(protected val texture: MpTexture) : GlRenderable() {
	companion object {
		// rounds up to the next power of two
		fun findNextPowerOfTwo(x0: Int): Int {
			var x = x0
			x -= 1
			x = x or (x shr 1)
			x = x or (x shr 2)
			x = x or (x shr 4)
			x = x or (x shr 8)
			x = x or (x shr 16)
			return x + 1
		}
	}

	protected var diagonal = 0
		private set
	var windSpeed = 0f
	var isPlay = false
	var density = 1.0f
		set(value) {
			if (field == value) return
			field = value
			refresh()
		}
	protected var dpiScale = 1f
	private var visible = true

	override fun isVisible(): Boolean = super.isVisible()

	override fun setVisible(value: Boolean) {
		if (visible == value) return
		visible = value
		super.setVisible(value)
		if (value) invalidate()
	}

	fun setSize(w: Int, h: Int) {
		// Example: 3 by 4 gives a diagonal of 5; a resize with the same diagonal triggers no
		// refresh.
		val diagonal = sqrt((w * w + h * h).toDouble()).toInt()
		if (this.diagonal == diagonal) return
		this.diagonal = diagonal
		refresh()
	}

	private fun refresh() {
		onRefresh()
	}

	private fun invalidate() {
		onInvalidate()
	}

	protected abstract fun onInvalidate()

	protected abstract fun onRefresh()
}
