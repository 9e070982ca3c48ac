/*
 * Task that simply redraws the weather state panel when run.
 */
package app.weather.icon

import app.common.Task2

class RefreshRunnable(
    private val panel: WeatherStatePanel
) : Task2 {

    override fun run() {
        panel.refresh()
    }
}
