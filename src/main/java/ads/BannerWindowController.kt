/*
 * Keeps the app's banner controller in step with the window's lifecycle and mode. start() seeds
 * the controller's stopped, paused, orientation, visibility and open-window flags from the current
 * window state. It then subscribes to window events so that later start, stop, pause, resume and
 * mode changes update those flags. Banner clicks are forwarded to the window's onAdClick signal.
 * dispose() undoes the subscriptions and disposes the controller, but only after a start.
 */
package ads

import app.YoWindowApp

class BannerWindowController(val win: YoWindowApp) {
    private val bannerController = win.getBannerController()
    private var disposed = false
    private var active = false
    private var hidden = false

    /**
     * Forwards each banner click to the window's onAdClick signal with a null payload.
     */
    private val clickedListener = object : rs.lib.mp.event.EventListener<Any?> {
        override fun onEvent(e: Any?) {
            win.onAdClick.dispatch(null)
        }
    }

    private val stopListener = object : rs.lib.mp.event.EventListener<Any> {
        override fun onEvent(e: Any) {
            // Window stop and start are mirrored directly into isWindowStopped.
            bannerController.isWindowStopped = true
        }
    }

    private val startListener = object : rs.lib.mp.event.EventListener<Any> {
        override fun onEvent(e: Any) {
            bannerController.isWindowStopped = false
        }
    }

    /**
     * Registered on onPause, while startListener2 is registered on onResume; both re-read
     * hasNativeWindows into isWindowPaused.
     */
    private val resumeListener = object : rs.lib.mp.event.EventListener<Any> {
        override fun onEvent(e: Any) {
            applyPausedState()
        }
    }

    private val startListener2 = object : rs.lib.mp.event.EventListener<Any> {
        override fun onEvent(e: Any) {
            applyPausedState()
        }
    }

    private val orientationListener = object : rs.lib.mp.event.EventListener<Any> {
        override fun onEvent(e: Any) {
            // On a mode change, isPortraitOrientation is recomputed from isStandalone, the same
            // rule start() uses.
            bannerController.isPortraitOrientation = win.isStandalone()
        }
    }

    fun dispose() {
        disposed = true
        // Without an earlier start there is nothing to unsubscribe, so only the disposed flag is
        // set.
        if (!active) return
        active = false
        bannerController.onAdClicked.remove(clickedListener)
        bannerController.dispose()
        win.onStart.remove(startListener)
        win.onStop.remove(stopListener)
        win.onPause.remove(resumeListener)
        win.onResume.remove(startListener2)
        win.onModeChange.remove(orientationListener)
        disposed = true
    }

    fun start() {
        active = true
        bannerController.isPortraitOrientation = win.isStandalone()
        bannerController.onAdClicked.add(clickedListener)
        bannerController.isWindowStopped = win.isStopped()
        bannerController.canOpenWindow = win.getModeEvent() != 2
        // hidden is read only here, so setHidden affects the banner only if it is called before
        // start.
        bannerController.isVisible = !hidden
        bannerController.start()
        win.onStart.add(startListener)
        win.onStop.add(stopListener)
        win.onPause.add(resumeListener)
        win.onResume.add(startListener2)
        win.onModeChange.add(orientationListener)
        // Applied after subscribing, so the paused flag starts from the current native-window
        // state rather than waiting for the first pause or resume.
        applyPausedState()
    }

    private fun applyPausedState() {
        bannerController.isWindowPaused = win.hasNativeWindows()
    }

    fun setHidden(value: Boolean) {
        hidden = value
    }
}
