/*
 * When invoked, refreshes the clock state and then redraws its view.
 */
package galnorel

internal class ClockRefreshActionAlt(private val clock: ClockView) : () -> Unit {
    override fun invoke() {
        ClockView.refreshClock(clock)
        clock.updateView()
    }
}
