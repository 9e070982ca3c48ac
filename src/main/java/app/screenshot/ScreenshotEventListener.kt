/*
 * Forwards every event, whatever its payload, to runWhenCameraReady with the stored runnable. It
 * never detaches itself.
 */
package app.screenshot

import rs.lib.mp.event.EventListener

class ScreenshotEventListener internal constructor(
    private val manager: ScreenshotManager,
    private val runnable: Runnable?,
) : EventListener<Any> {
    override fun onEvent(e: Any?) {
        manager.runWhenCameraReady(runnable)
    }
}
