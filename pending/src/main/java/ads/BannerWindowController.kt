package ads

import app.YoWindowApp

/**
 * Connects the banner controller to window lifecycle, orientation and click signals between start
 * and dispose.
 */
class BannerWindowController(val win: YoWindowApp) {
    private val bannerController = win.bannerController
    private var disposed = false
    private var active = false
    private var hidden = false

    private val clickedListener = object : rs.lib.mp.event.EventListener<Any?> {
        override fun onEvent(e: Any?) {
            win.onAdClickSignal.dispatch(null)
        }
    }

    private val stopListener = object : rs.lib.mp.event.EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // Stop and start signals only toggle the stopped flag; pause and resume recompute
            // paused state from native windows.
            bannerController.windowStopped = true
        }
    }

    private val startListener = object : rs.lib.mp.event.EventListener<Any?> {
        override fun onEvent(e: Any?) {
            bannerController.windowStopped = false
        }
    }

    private val resumeListener = object : rs.lib.mp.event.EventListener<Any?> {
        override fun onEvent(e: Any?) {
            applyPausedState()
        }
    }

    private val startListener2 = object : rs.lib.mp.event.EventListener<Any?> {
        override fun onEvent(e: Any?) {
            applyPausedState()
        }
    }

    private val orientationListener = object : rs.lib.mp.event.EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // Portrait orientation follows whether the window is standalone, both here and in
            // start.
            bannerController.portraitOrientation = win.isStandalone()
        }
    }

    fun dispose() {
        disposed = true
        // Listeners were added only by start, so there is nothing to remove without it.
        if (!active) return
        active = false
        bannerController.onAdClicked.remove(clickedListener)
        bannerController.dispose()
        win.onStartSignal.remove(startListener)
        win.onStopSignal.remove(stopListener)
        win.onPauseSignal.remove(resumeListener)
        win.onResumeSignal.remove(startListener2)
        win.onOrientationChangeSignal.remove(orientationListener)
        disposed = true
    }

    fun start() {
        active = true
        bannerController.portraitOrientation = win.isStandalone()
        bannerController.onAdClicked.add(clickedListener)
        bannerController.windowStopped = win.isStopped
        // Windows can be opened from the banner unless the start state is 2.
        bannerController.canOpenWindow = win.getStartState() != 2
        // Hidden is read only here, so setHidden affects the banner only if called before start.
        bannerController.isVisible = !hidden
        bannerController.start()
        win.onStartSignal.add(startListener)
        win.onStopSignal.add(stopListener)
        win.onPauseSignal.add(resumeListener)
        win.onResumeSignal.add(startListener2)
        win.onOrientationChangeSignal.add(orientationListener)
        // Paused state is set once at start because no pause or resume signal may come before the
        // first change.
        applyPausedState()
    }

    private fun applyPausedState() {
        bannerController.windowPaused = win.hasNativeWindows()
    }

    fun setHidden(value: Boolean) {
        hidden = value
    }
}
