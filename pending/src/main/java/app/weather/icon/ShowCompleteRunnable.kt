package app.weather.icon

import app.common.Task2

class ShowCompleteRunnable(
    private val panel: WeatherStatePanel,
    private val connected: Boolean
) : Task2 {

    override fun run() {
        panel.setPressedHit(connected)
        // Updating is cleared before refresh so the panel leaves its busy state.
        panel.setUpdating(false)
        if (connected) {
            // The delay is chosen after setPressedHit, so a connected result always gives 3000 ms.
            panel.getUpdateTimer().setDelay(if (panel.getPressedHit()) 3000L else 1000L)
            panel.getUpdateTimer().reset()
            panel.getUpdateTimer().start()
        }
        panel.refresh()
    }
}
