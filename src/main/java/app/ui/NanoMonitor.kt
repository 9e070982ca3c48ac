package app.ui

import rs.lib.mp.event.EventListener

/**
 * A small debug button on the HUD that shows the renderer's frames per second, counted over each
 * second while on stage.
 */
class NanoMonitor : Button2() {
    private var frames = 0
    private var since = 0L

    private val frameListener = EventListener<Any> {
        frames++
        val now = System.currentTimeMillis()
        if (now - since < 1000) return@EventListener
        ensureLabel().setText("${frames * 1000 / (now - since)} fps")
        frames = 0
        since = now
        invalidate()
    }

    override fun getStyleName(): String = "NanoMonitor"

    override fun doStageAdded() {
        super.doStageAdded()
        since = System.currentTimeMillis()
        frames = 0
        requireStage().renderer.onFrameEnd.addListener(frameListener)
    }

    override fun doStageRemoved() {
        requireStage().renderer.onFrameEnd.removeListener(frameListener)
        super.doStageRemoved()
    }
}
