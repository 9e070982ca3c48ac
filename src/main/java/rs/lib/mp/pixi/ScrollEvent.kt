package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * Scroll deltas plus both the wrapping event and the underlying motion event.
 */
class ScrollEvent(val sourceEvent: PixiEvent, val motionEvent: PixiEvent, val deltaX: Float, val deltaY: Float, val index: Int) : Event("RsScrollEvent")
