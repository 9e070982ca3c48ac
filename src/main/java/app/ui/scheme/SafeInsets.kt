package app.ui.scheme

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The parts of the window that system bars cover: topHeight above (status bar, cutout) and
 * bottomHeight below (navigation bar), in pixels. onChange fires when they change.
 */
class SafeInsets {
    val onChange = Signal<Event>()
    var topHeight = 0f
        private set
    var bottomHeight = 0f
        private set

    fun set(top: Float, bottom: Float) {
        if (topHeight == top && bottomHeight == bottom) return
        topHeight = top
        bottomHeight = bottom
        onChange.dispatch(null)
    }
}
