/*
 * Highlights the header location button until the user fixes a home location, then finishes.
 * onShow subscribes to location changes and highlights the button on the GL thread. Any change
 * that leaves a fixedHomeId finishes the guide. A separate timer restarts on each resume while no
 * home is fixed, and its tick highlights the button again if none is held. onFinish unsubscribes,
 * stops the timer and releases the button reference on the GL thread.
 */
package tutorial

import app.sound.DelayTimer
import app.common.Log2
import app.diagnostics.CrashReporter
import app.header.HeaderLocationButton
import app.hud.HudScreen
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel

class InitialLocationSearchGuide(host: GuideHost) : GuideBase(host) {
    /**
     * Non-null once the location button has been highlighted; it keeps the button from being
     * highlighted twice.
     */
    private var button: HeaderLocationButton? = null

    private val screen: HudScreen
        get() = rootSprite
    /**
     * Listened to by homeSetListener from init onward. It is started only by onResume and stopped
     * by onSuspend and onFinish.
     */
    private val search: DelayTimer = DelayTimer(5_000L, 1)
    private val homeSetListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            // UI work runs on the GL thread, and the started check drops it if started is set by
            // the time it runs.
            win.glThreadController.post {
                if (started) {
                    return@post
                }
                if (button != null) {
                    return@post
                }
                val locationButton = screen.header.locationButton
                checkNotNull(locationButton) { "Required value was null." }
                locationButton.enterHighlight()
                button = locationButton
            }
        }
    }
    private val locationChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Runs on every location manager change, but only a fixed home ends the guide.
            if (YoModel.locationManager.fixedHomeId != null) {
                onFixedHomeSet()
            }
        }
    }

    init {
        search.onTick.add(homeSetListener)
    }

    private fun onFixedHomeSet() {
        Log2.log("InitialLocaitonSearchGuide.onHomeSelected()")
        finish()
    }

    override fun onDispose() {
    }

    protected override fun onFinish() {
        YoModel.locationManager.onChange.remove(locationChangeListener)
        if (search.isRunning) {
            search.stop()
        }
        win.glThreadController.post {
            if (started) {
                return@post
            }
            if (button != null) {
                button = null
            }
        }
    }

    protected override fun onSuspend() {
        search.stop()
    }

    protected override fun onResume() {
        // Nothing to wait for once a home is fixed, so the timer stays stopped.
        if (YoModel.locationManager.fixedHomeId != null) {
            return
        }
        search.reset()
        search.start()
    }

    protected override fun onShow() {
        // Starting with a home already fixed is reported and ends the guide at once, with no
        // subscription or highlight.
        if (YoModel.locationManager.fixedHomeId != null) {
            CrashReporter.report(IllegalStateException("InitialLocationSearchGuide.doStart(), homeId is already selected"))
            finish()
            return
        }
        YoModel.locationManager.onChange.add(locationChangeListener)
        win.glThreadController.post {
            if (started) {
                return@post
            }
            if (button != null) {
                // onShow expects to be the first to highlight, so a held button here is treated as
                // an error.
                throw RuntimeException("unexpected state, myButtonController != null")
            }
            val locationButton = screen.header.locationButton
            checkNotNull(locationButton) { "Required value was null." }
            locationButton.enterHighlight()
            button = locationButton
        }
    }

    companion object
}
