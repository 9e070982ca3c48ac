/*
 * Keeps a ClockView's moment and the location's moment model in step in both directions. The view
 * is created lazily on first access, and it subscribes to the model, the clock and license
 * changes. A syncing flag stops a model-to-view copy from echoing back as a user edit. The clock's
 * limited days are refreshed whenever licenses change. dispose2 unsubscribes all three listeners
 * and disposes the view.
 */
package app.hud

import galnorel.ClockView
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import app.ui.scheme.BaseLandscapeView

/*
this class synchronizes clock view and actual stage's moment position
 */

class MomentPanelController(private val rootView: BaseLandscapeView) {
    lateinit var view: ClockView
        private set
    /**
     * Starts true, so the initial assign in createView does not push the model back into itself.
     */
    private var syncing = true

    private val momentSyncListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // The assign below fires clockListener, which returns early while this flag is set.
            syncing = true
            val momentLocal = rootView.locationHolder.momentModel.moment
            view.moment.assign(momentLocal)
            syncing = false
        }
    }

    private val clockListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (syncing) return
            // A user edit on the clock pauses the time clock before writing the model. The model
            // change then fires momentSyncListener, which copies the value back into the view.
            rootView.screen.timeController.clock.pause()
            rootView.locationHolder.momentModel.moment.assign(view.moment)
        }
    }

    private val licenseListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // Skipped once the root view is disposing, so no update is posted onto a view being
            // torn down.
            if (rootView.isDisposing()) return
            rootView.threadController.post {
                updateLicenseLimit()
            }
        }
    }

    private fun createView(): ClockView {
        val dp = rootView.stage.uiManager.dpiScale
        val momentModel = rootView.locationHolder.momentModel
        momentModel.moment.onChange.add(momentSyncListener)

        view = ClockView(momentModel.location)
        view.setInteractive(true)
        view.moment.onChange.add(clockListener)
        view.moment.assign(momentModel.moment)
        view.padding = (20 * dp).toInt()
        syncing = false

        updateLicenseLimit()
        YoModel.licenseManager.onChange.add(licenseListener)
        return view
    }

    private fun updateLicenseLimit() {
        val licenseManager = YoModel.licenseManager
        // -1 is passed for non-free licenses, and the free limit is passed otherwise.
        var l = if (licenseManager.isFree) licenseManager.limitedDaysCount else -1
        view.setLimitedDaysCount(l)
    }

    fun dispose2() {
        // Nothing was subscribed if the view was never created, so there is nothing to undo.
        if (::view.isInitialized){
            YoModel.licenseManager.onChange.remove(licenseListener)
            rootView.locationHolder.momentModel.moment.onChange.remove(momentSyncListener)
            view.moment.onChange.remove(clockListener)
            view.dispose()
        }
    }

    val forecastView: ClockView
        get() = getOrCreateView()

    fun getOrCreateView(): ClockView {
        if (!::view.isInitialized)
            view = createView()
        return view
    }

}
