/*
 * Refreshes the clock's state, then redraws its view, when invoked.
 */
package galnorel

internal class ClockRefreshAction(private val clock: ClockView) : () -> Unit {
    override fun invoke() {
        ClockView.refreshClock(clock)
        clock.updateView()
    }
}
