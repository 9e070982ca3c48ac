package pelsaLix

import app.ui.UiControl
import rs.lib.mp.event.Signal

/**
 * One badge of the HUD's badge row (PelsaLixBadges): the row shows only the active badges and
 * hears of a change through onStateChange, which carries a BadgeEvent.
 */
abstract class Badge : UiControl() {
    val onStateChange = Signal<Any?>()

    /**
     * Whether the badge's holiday is shown now; a badge with only this rule is active exactly then.
     */
    open val isHolidayVisible: Boolean
        get() = false

    /** The least width of the badge's touch area, which is centred on it. */
    var minTouchWidth: Float
        get() = contentWidth
        set(value) {
            contentWidth = value
        }

    /** The least height of the badge's touch area, which is centred on it. */
    var minTouchHeight: Float
        get() = contentHeight
        set(value) {
            contentHeight = value
        }

    open fun start() {
    }

    open fun isActive(): Boolean = isHolidayVisible
}
