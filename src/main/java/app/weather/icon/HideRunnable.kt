/*
 * Task that marks the weather panel as updating, then redraws it.
 */
package app.weather.icon

import app.common.Task2

class HideRunnable(
    private val panel: WeatherStatePanel
) : Task2 {

    override fun run() {
        panel.myUpdating = true
        panel.refresh()
    }
}
