/*
 * Debug actions reached from the main fragment: running tests, opening a guide, landscape cards
 * and pages, an external package, and toggling a test panel. Most actions work through the
 * fragment's window, reached as model, or through its landscapeCardController. The test run and
 * the billing request do nothing beyond logging unless DebugFlags.enabled is set.
 */
package app.debug

import app.common.DebugFlags
import app.guide.StartupGuideController
import app.guide.NewLandscapesGuide
import app.YoWindowApp
import app.log.Logger
import app.ui.testfragment.TestFragment
import yo.app.R
import yo.lib.mp.model.YoModel
import java.util.HashMap
import java.util.Random

class TestController(private val fragment: MainFragment) {
    private var random = Random()

    /**
     * Starts the edit-landscape wizard on its weather page unless it is already running, so
     * repeated calls do not restart it.
     */
    private fun ensureLoaded() {
        val wizard = model.editLandscapeController
        if (wizard.running) {
            return
        }
        wizard.start(wizard.weatherPage)
    }

    /** The overflow menu's "test" item: the tests run. */
    fun run() = runTests()

    /**
     * Runs tests.
     */
    fun runTests() {
        // With debug flags on, the wizard is made ready and an empty action is posted to the
        // model's queue; the finish message is logged either way.
        if (DebugFlags.enabled) {
            ensureLoaded()
            model.actionQueue.post {}
        }
        Logger.info("TestController", "test: finished!")
    }

    fun startDebugTests() {
        if (DebugFlags.enabled) {
            sendBillingRequest()
        }
    }

    fun openGuide() {
        // The cast throws ClassCastException unless landscapeTask is an StartupGuideController.
        val startupController = model.landscapeTask as StartupGuideController
        // The guide is marked to launch on start, open as a dialog and stay silent before the
        // startup controller launches it.
        val guide = NewLandscapesGuide(startupController)
        guide.launchOnStart = true
        guide.setOpenDialog(true)
        guide.setSilent(true)
        startupController.launch(guide)
    }

    fun openCommentThread() {
        // Builds a landscape page URL on the current root domain with a fixed fragment and hands
        // it to the card controller.
        val url = "http://landscape." + YoModel.rootDomain + "/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeCardController.openLandscapeUrl(url)
    }

    fun openLandscapeScroll() {
        val url = "http://landscape." + YoModel.rootDomain + "/l/2866"
        val args = HashMap<String, Any>()
        args["extra_scroll_to_landscape"] = url
        args["extra_scroll_to_middle"] = true
        // The edit-landscape view is refreshed before the page opens; args ask it to scroll to
        // this landscape's URL and to the middle.
        fragment.win.refreshEditLandscape()
        fragment.win.openPritaVan(url, args)
    }

    /**
     * The fragment's window, typed as YoWindowApp; the wizard, action queue and landscape task
     * used above are all reached through it.
     */
    private val model: YoWindowApp
        get() = fragment.win

    private fun sendBillingRequest() {
        // Sends one fixed request id through the billing service.
        YoModel.requireBillingController().service.sendRequest("5612d317-5a4c-4c85-bf0d-a9398b831bc7")
    }

    fun runNewLandscapesGuide() {
        openGuide()
    }

    fun runTest2() {
        runTests()
    }

    fun testLandscapeCard() {
        fragment.landscapeCardController.open("http://landscape." + YoModel.rootDomain + "/l/634")
    }

    /**
     * Shows the test panel over the window, or closes it when it shows.
     */
    fun toggleTestFragment() {
        val fm = fragment.childFragmentManager
        val current = fm.findFragmentById(R.id.test_fragment_container)
        // A visible panel is closed by popping the back stack, which undoes the transaction added
        // below.
        if (current != null && current.isVisible) {
            fm.popBackStack()
            return
        }
        // Adding to the back stack lets the back button or the popBackStack above remove the
        // panel; the close callback only logs.
        fm.beginTransaction()
            .replace(R.id.test_fragment_container, TestFragment { Logger.info("TestController", "test fragment closed") })
            .addToBackStack(null)
            .commit()
    }

    fun doNothing() {

    }

    fun openOceanApp() {
        fragment.landscapeCardController.openPackage("com.yowindow.ocean", null)
    }
}
