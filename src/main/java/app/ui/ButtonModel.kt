package app.ui

import rs.lib.mp.event.Signal

/**
 * The y on the stage past which a control's bottom edge counts as overflowing (-1: no limit); a
 * control whose skin is an AlphaSkin turns it see-through there. changed fires when it moves.
 */
class ButtonModel {
    val changed = Signal<Any>()
    var limitY = -1
        set(value) {
            if (field == value) return
            field = value
            changed.dispatch(this)
        }
}
