/*
 * Ends the panel's update phase: stores the connection result as the pressed state, clears
 * updating, restarts the update timer when connected, and redraws.
 */
package app.weather.icon

import app.common.Task2

class ShowCompleteRunnable(
    private val panel: WeatherStatePanel,
    private val connected: Boolean
) : Task2 {

    override fun run() {
        panel.myPressed = connected
        panel.myUpdating = false
        if (connected) {
            panel.updateTimer.setDelay(if (panel.myPressed) 3000L else 1000L)
            panel.updateTimer.reset()
            panel.updateTimer.start()
        }
        panel.refresh()
    }
}
