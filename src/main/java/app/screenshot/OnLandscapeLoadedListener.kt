/*
 * Waits for one landscape loaded event, detaches itself, then asks the manager to load with the
 * stored runnable.
 */
package app.screenshot

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.Landscape

class OnLandscapeLoadedListener internal constructor(
    private val landscape: Landscape,
    private val manager: ScreenshotManager,
    private val runnable: Runnable?,
) : EventListener<Event> {
    override fun onEvent(e: Event?) {
        // Removing the listener first means a later loaded event cannot trigger loadLandscape
        // again.
        landscape.onLoaded.removeListener(this)
        manager.loadLandscape(runnable)
    }
}
