package app.screenshot

import app.common.DebugFlags
import app.landscape.organizer2.BaseHostController

/**
 * The debug menu's video capture: the window goes into video mode (no copyright bar, the
 * tutorial counted as done) and its time plays, so that a screen recorder takes the landscape
 * clean. Runs on the window's GL thread.
 */
class VideoCaptureController(private val window: BaseHostController) {
    fun start() {
        DebugFlags.isVideoMode = true
        val view = window.glView
        view.controller.landscapeContext.timer.setPlay(true)
        view.screen.invalidate()
    }
}
