/*
 * Reports taps on a display container. start subscribes to the container's motion events and
 * stores the handler. Each down records the point and clears the moved flag, and an up notifies
 * the handler only if no move since then had halted propagation. stop unsubscribes and throws
 * unless start ran first.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.PixiEvent

class TapListener {
	private lateinit var dob: DisplayContainer
	private lateinit var handler: TapHandler
	private var downPoint: PointF2? = null
	private var moved = false
	private var started = false

	@JvmField
	var consumeTouch = true

	private val motionListener: EventListener<PixiEvent> = object : EventListener<PixiEvent> {
		override fun onEvent(event: PixiEvent) {
			onMotion(event)
		}
	}

	private fun onMotion(event: PixiEvent) {
		// Bubbling is turned back on for every event, so only an up that is reported as a tap can
		// stop it.
		event.bubbles = true

		// Actions: 0 down, 1 up, 2 move
		when (event.action) {

			0 -> {
				downPoint = PointF2(event.getX(), event.getY())
				moved = false
			}

			2 -> {
				// A move cancels the tap only when something else halted its propagation; moves
				// that nothing halted still end in a tap.
				if (event.isPropagationHalted()) {
					moved = true
				}
			}

			1 -> {
				downPoint = null
				if (moved) return
				// With consumeTouch set, the tap's up event does not bubble past this container.
				if (consumeTouch) {
					event.bubbles = false
				}
				notifyHandler(event)
			}
		}
	}

	fun start(dob: DisplayContainer, handler: TapHandler) {
		this.dob = dob
		dob.onMotion.add(motionListener)
		this.handler = handler
		started = true
	}

	fun stop() {
		if (!started) throw RuntimeException("TapListener is not added yet")
		this.dob.onMotion.remove(motionListener)
	}

	abstract class TapHandler {
		abstract fun handle(event: PixiEvent)
	}

	private fun notifyHandler(event: PixiEvent) {
		this.handler.handle(event)
	}

	fun isStarted() = started
}
