/*
 * A projection that leaves points above a scaled y limit as the base projection gives them and
 * moves lower points by a parallax difference. It listens to the view's parallax changes and
 * re-dispatches each one as its own changed event, so users of the projection can recompute.
 */
package app.americana

import app.gl.Projection2
import app.util.FloatMath
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapeView

class HorizonAdjuster(private val view: LandscapeView) : Projection2() {
	private val invalidateListener = object : EventListener<Event> {
		override fun onEvent(event: Event) {
			changed.dispatch(null)
		}
	}

	init {
		view.onParallaxChanged.add(invalidateListener)
	}

	override fun projectY(x: Float, y: Float): Float {
		val superY = super.projectY(x, y)
		// With vectorScale 1 the limit is 975, so only points with y above 975 are shifted.
		val limit = 975f * view.vectorScale
		if (y <= limit) return superY
		// Below the limit, shift by the parallax difference relative to the horizon
		val h = FloatMath.mapRange(y, limit, 1095f * view.vectorScale, 220f, 275f)
		val horizon = view.getParallaxOffset(220f).y
		// Depth 220 is the horizon reference, so at the limit the shift is zero and it grows as y
		// moves down.
		return superY + (view.getParallaxOffset(h).y - horizon)
	}

	/**
	 * Removes the listener added in init, so changed is no longer dispatched after this call.
	 */
	override fun invalidate() {
		view.onParallaxChanged.remove(invalidateListener)
	}
}
