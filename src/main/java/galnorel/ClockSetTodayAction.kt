/*
 * When invoked, resets the clock to today's date from the weather forecast, refreshes it, then
 * redraws.
 */
package galnorel

internal class ClockSetTodayAction(private val clock: ClockView) : () -> Unit {
    override fun invoke() {
        ClockView.setTodayDate(clock, clock.model.weather.forecast.createTodayDate())
        ClockView.refreshClock(clock)
        clock.updateView()
    }
}
