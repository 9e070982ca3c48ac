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

    open fun start() {
    }

    open fun isActive(): Boolean = isHolidayVisible
}
