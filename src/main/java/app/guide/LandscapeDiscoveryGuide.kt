/*
 * Runs a guide that points at the HUD landscape button and, once the button's callback fires,
 * opens the landscape organizer and then finishes. onLaunch starts a 10000 ms timer and posts to
 * the GL thread to build a LandscapeButtonGuideController. That controller's callback posts back
 * to the main thread, stops the timer and calls openLandscape, which builds the organizer
 * arguments from this guide's fields. The organizer result finishes the guide. The title, position
 * and scroll setters must run before launch, because their values are read only when the guide is
 * shown or the organizer opens.
 */
package app.guide

import app.common.App
import app.common.Log2
import app.core.AnalyticsCategory
import app.diagnostics.Analytics2
import rs.lib.mp.event.Signal
import app.locale.Localizer
import rs.lib.mp.event.EventListener
import tutorial.AbstractGuide
import app.debug.MainFragment
import app.landscape.organizer2.BaseHostController
import app.header.ButtonGuideController as LandscapeButtonGuideController
import yo.lib.mp.model.ui.PritaVanResult
import app.YoWindowApp
import app.hud.HudScreen

class LandscapeDiscoveryGuide(host: StartupGuideController) :
    AbstractGuide(host) {
    /**
     * Public view of landscapeChosen, which is written by the button listener and by
     * onOrganizerResult.
     */
    var isLandscapeChosen: Boolean
        get() = landscapeChosen
        set(value) {
            landscapeChosen = value
        }

    /**
     * Dispatched just before the organizer opens, so listeners can run their own work at that
     * moment.
     */
    val pendingTasks = Signal<Any>()
    private var landscapeChosen = false
    private var guideController: LandscapeButtonGuideController? = null

    /**
     * Copied to the controller's position only in showCollectionGuide, so changing it after the
     * guide is shown has no effect on that guide.
     */
    var guidePosition = 2

    /**
     * Sent as extra_scroll_to_landscape only when non-null.
     */
    var scrollToLandscape: String? = null
    var scrollToMiddle = false
    var galleryAndCameraButtonsDiscovery = false

    /**
     * A null title is shown as an empty string.
     */
    var title: String? = Localizer.get("Landscape collection")

    /**
     * The JVM name keeps this function apart from the property's generated setter, which has the
     * same JVM signature.
     */
    @JvmName("putTitle")
    fun setTitle(value: String) {
        title = value
    }

    /**
     * Java callers see this as putScrollToLandscape. It writes the same field that openLandscape
     * reads.
     */
    @JvmName("putScrollToLandscape")
    fun setSelectedLandscapeId(value: String?) {
        scrollToLandscape = value
    }

    @JvmName("putScrollToMiddle")
    fun setScrollToMiddle(value: Boolean) {
        scrollToMiddle = value
    }

    @JvmName("putGuidePosition")
    fun setGuidePosition(value: Int) {
        guidePosition = value
    }

    private val screen: YoWindowApp
        get() = win

    private val hudScreen: HudScreen
        get() = rootSprite

    /**
     * The button was used: the guide's time-out stops before the organizer opens.
     */
    private fun prepareLaunch() {
        stopTimer()
    }

    override fun onLaunch() {
        Log2.log("LandscapesDiscoveryGuide.launch()")
        // The timer starts before the button guide exists; prepareLaunch stops it when the
        // callback runs.
        startTimer(10000)
        screen.glThreadController.post {
            if (!active) return@post
            // Work hops to the GL thread and back to the main thread. The guide may finish in
            // between, so each hop checks !active first.
            showCollectionGuide()
        }
    }

    override fun hide() {
        // If the button guide was already built, it hides itself. Otherwise the guide finishes
        // directly on the main thread.
        screen.glThreadController.post {
            if (!active) return@post
            val guideController = guideController
            if (guideController != null) {
                guideController.hideGuide()
            } else {
                App.getMainThreadController().post { finish() }
            }
        }
    }

    private fun showCollectionGuide() {
        // The callback finishes the guide instead of opening the organizer when the guide is no
        // longer active or the screen is stopped.
        val guideController = LandscapeButtonGuideController(hudScreen.landscapeButton) {
            App.getMainThreadController().post {
                if (!active) {
                    finish()
                    return@post
                }

                prepareLaunch()
                if (screen.isStopped()) {
                    finish()
                    return@post
                }

                openLandscape()
            }
        }
        guideController.setTitle(title ?: "")

        guideController.position = guidePosition

        // The listener is attached before show() so that no change event from the new controller
        // is missed.
        guideController.changeEvent.add(buttonListener)
        guideController.show()
        // Stored last, so a hide() that runs before this line finds null and finishes the guide
        // instead.
        this.guideController = guideController
    }

    private fun openLandscape() {
        val args = HashMap<String, Any>()

        scrollToLandscape?.let {
            args["extra_scroll_to_landscape"] = it
        }

        // Always sent, even when false.
        args["extra_scroll_to_middle"] = scrollToMiddle

        if (galleryAndCameraButtonsDiscovery) {
            args["extra_gallery_and_camera_buttons_discovery"] = true
        }

        pendingTasks.dispatch()

        val data = HashMap<String, String>()
        data["name"] = "landscape_discovery_guide_open_landscape"
        Analytics2.logEvent(AnalyticsCategory.CATEGORY_ACTION, data)

        // Both casts require the screen to be a BaseHostController whose fragment is a
        // MainFragment; any other type throws ClassCastException.
        val mainFragment = (screen as BaseHostController).fragment as MainFragment
        mainFragment.win.openPritaVan(null, args, ::onOrganizerResult)
    }

    private fun onOrganizerResult(result: PritaVanResult) {
        // Example: with galleryAndCameraButtonsDiscovery true and a result that reports the
        // discovery, shutCollection is false and landscapeChosen becomes true.
        val shutCollection = !result.isGalleryAndCameraButtonsDiscovery

        if (galleryAndCameraButtonsDiscovery && !shutCollection) {
            landscapeChosen = true
        }
        // Finishes only while running, so a guide already finished by another path is not finished
        // twice.
        if (isRunning) {
            finish()
        }
    }

    private val buttonListener = object : EventListener<LandscapeButtonGuideController.ButtonGuideEvent> {
        override fun onEvent(event: LandscapeButtonGuideController.ButtonGuideEvent) {
            // Removing itself makes the listener fire at most once per controller.
            event.controller.changeEvent.remove(this)
            // State 1 means chosen; any other state clears the flag, and nothing is posted.
            landscapeChosen = (event.state == 1)
            if (isLandscapeChosen) {
                App.getMainThreadController().post {
                    if (!active) return@post
                    finish()
                }
            }
        }
    }
}
