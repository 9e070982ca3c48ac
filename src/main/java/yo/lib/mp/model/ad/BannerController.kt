/*
 * Drives an ad banner's lifecycle for platform subclasses, which supply the do* hooks that create,
 * load, show and size the banner. start() subscribes to screen on/off and runs updateBanner,
 * updateStub, updateAdsContainerHeight and updatePause. After that, the window, orientation and
 * visibility setters feed back into updatePause or updateBanner. Pausing detaches the license,
 * remote config and location listeners and shows the stub, and resuming reattaches them and
 * re-evaluates the banner. isLoading and isLoaded track the banner request, and the stub stays
 * visible until a load succeeds.
 */
package yo.lib.mp.model.ad

import ads.AdBanner
import ads.AdSize
import ads.Advertising
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import core.MpContext
import core.Repeater
import app.diagnostics.CrashReporter
import app.locale.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import screen.ScreenState
import yo.lib.mp.model.YoModel

abstract class BannerController(private val mpContext: MpContext) {
    private var adsContainerHeight = 0
    protected var isDisposing = false
    protected var isLastRequestFailed = false

    /**
     * Clears both load flags before the subclass removes the banner, so the next updateBanner pass
     * treats the banner as needing a fresh load.
     */
    private fun deleteBanner() {
        isLoaded = false
        isLoading = isLoaded
        doDeleteBanner()
    }

    /**
     * Runs when updatePause switches to paused. The stub goes up and the model listeners are
     * detached, so license and location changes no longer reach updateBanner until resume() adds
     * them back.
     */
    private fun pause() {
        if (DebugFlags.ads) Log2.info("BannerController.pause()")
        doPause()
        doGetBanner()
        setStubVisible(true)

        val yoModel = YoModel
        yoModel.licenseManager.onChange.removeListener(this.onLicenseChange)
        yoModel.remoteConfig.onChange.removeListener(onRemoteConfigChange)
        yoModel.locationManager.onChange.removeListener(onLocationManagerChange)
    }

    /**
     * Used for a reload queued while paused or during an orientation change. It calls loadBanner
     * without checking isLoading or isLoaded.
     */
    private fun reloadBanner() {
        doGetBanner()
        loadBanner()
    }

    /**
     * Mirror of pause(): listeners are reattached and the stub is shown only when no banner has
     * loaded. updateBanner then runs any reload queued while paused through isReloadPending.
     */
    private fun resume() {
        if (DebugFlags.ads) Log2.info("BannerController.resume()")
        val yoModel = YoModel
        yoModel.locationManager.onChange.addListener(this.onLocationManagerChange)
        yoModel.licenseManager.onChange.addListener(this.onLicenseChange)
        yoModel.remoteConfig.onChange.addListener(onRemoteConfigChange)
        doGetBanner()
        setStubVisible(!isLoaded)
        doResume()
        updateBanner()
    }

    /**
     * Shows or hides the stub displayed in place of the banner.
     */
    private fun setStubVisible(visible: Boolean) {
        // Skips the hook when the state is unchanged, so doStubVisibleChange only sees real
        // transitions.
        if ((isStubVisible == visible)) return
        isStubVisible = visible
        doStubVisibleChange(visible)
    }

    private fun updateAdsContainerHeight() {
        // With ads disabled the height keeps its last value and the hook is not called.
        if (!areAdsEnabled) {
            return
        }
        // Maps the size to a fixed height; for example, LEADERBOARD gives 90. A null or unlisted
        // size reaches else and throws, so bannerSize must hold one of these sizes whenever ads
        // are enabled.
        when (bannerSize) {
            AdSize.BANNER -> adsContainerHeight = 50
            AdSize.FULL_BANNER -> adsContainerHeight = 60
            AdSize.LEADERBOARD -> adsContainerHeight = 90
            AdSize.MEDIUM_RECTANGLE -> adsContainerHeight = 50
            AdSize.WIDE_SKYSCRAPER -> adsContainerHeight = 0
            else -> throw RuntimeException()
        }
        doUpdateAdsContainerHeight(adsContainerHeight)
    }

    /**
     * Pauses while the window is paused or stopped, or the screen is inactive.
     */
    private fun updatePause() {
        // Paused if any of the three conditions holds; for example, a resumed window with an
        // inactive screen still gives paused=true.
        var paused = false
        if (isWindowPaused || isWindowStopped || !ScreenState.isActive) paused = true
        // Only a change of state calls pause() or resume(), so listeners are added and removed
        // once per transition.
        if (isPaused == paused) return
        isPaused = paused
        if (this.isPaused) {
            pause()
            return
        }
        resume()
    }

    private fun updateStub() {
        // Title precedence: the default title, then the full-version title in sale mode for users
        // who have not tried the introductory subscription, then the advertising title whenever
        // canUnlockForPeople is true, whatever the sale state.
        var title = Localizer.get("Remove ads")
        val discount = YoModel.remoteConfig.discountPercent
        val subtitle2 = if ((YoModel.licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription)) {
            // The subtitle is the sale text formatted with discountPercent; outside the sale case
            // it stays empty.
            val saleText = Localizer.format("Sale! {0}% off", "" + discount)
            title = Localizer.get("Get Full Version")
            saleText
        } else {
            ""
        }

        if (YoModel.licenseManager.canUnlockForPeople) {
            title = Localizer.get("Advertising")
        }

        doUpdateStub(title, subtitle2)
    }

    /**
     * Called by subclasses when a load fails, and ignored once dispose() has begun. Clearing both
     * load flags lets a later updateBanner request again.
     */
    protected fun adFailedToLoad() {
        if (this.isDisposing) {
            return
        }
        isLoaded = false
        isLoading = isLoaded
        setStubVisible(true)
        isLastRequestFailed = true
        doGetBanner()
        val advertisingName: String? = null
        if (advertisingName == "myTarget") {
            loadRepeater.start()
        } else {
            loadRepeater.reset()
        }
    }

    /**
     * Called by subclasses on success. It resets the Repeater and hides the stub, even while
     * paused.
     */
    protected fun adLoaded() {
        if (this.isDisposing) {
            return
        }
        isLoaded = true
        isLoading = !isLoaded
        loadRepeater.reset()
        if (this.isPaused) {
            doGetBanner()
        }
        setStubVisible(false)
    }

    /**
     * Clean up
     */
    fun dispose() {
        // Set before the isRunning check, so late adLoaded or adFailedToLoad callbacks are ignored
        // even if start() never ran.
        this.isDisposing = true
        if (!isRunning) return
        isRunning = false

        ScreenState.on.removeLambda(::onScreenOn)
        ScreenState.off.removeLambda(::onScreenOff)

        // A banner that is loading or loaded goes through deleteBanner, which also clears both
        // flags.
        if (!this.isLoading && !isLoaded) {
            doGetBanner()
        } else {
            deleteBanner()
        }

        // The isWindowPaused setter runs updatePause with no isRunning check, so a resumed
        // controller pauses here and detaches its model listeners.
        isWindowPaused = true
    }

    protected abstract fun doDeleteBanner()

    private fun loadBanner() {
        doLoadBanner()
    }

    protected abstract fun doLoadBanner()

    protected abstract fun doPause()

    protected abstract fun doResume()

    protected abstract fun doStubVisibleChange(visible: Boolean)

    protected abstract fun doUpdateAdsContainerHeight(v: Int)

    protected abstract fun doUpdateStub(title: String, subtitle: String)

    protected abstract fun doUpdateBanner()

    protected abstract fun doGetWindowWidth(): Int

    protected abstract fun doGetBanner(): AdBanner

    /**
     * Computes the adaptive size from the subclass's current window width. The width is requested
     * twice, once for the check and once for the size.
     */
    protected val adaptiveBannerSize: AdSize?
        get() {
            // A zero width is reported but not stopped; the getter returns the computed size.
            if (0 == doGetWindowWidth()) CrashReporter.recordException(IllegalStateException("windowWidth is 0"))
            return advertising.createAdaptiveBannerSize(mpContext, doGetWindowWidth())
        }

    /**
     * True when ads are available and the user has not paid for their removal.
     */
    protected val areAdsEnabled: Boolean
        get() = (YoModel.licenseManager.isFree
                && (YoModel.isAdsAvailable)
                && !YoModel.licenseManager.isNoAdsPurchased
                && !YoModel.licenseManager.isTrial)

    /**
     * Banner size; a change updates the ads container height.
     */
    protected var bannerSize: AdSize? = null
        set(value) {
            // Equal assignments are ignored, so the height hook only runs on a real size change.
            if (field == value) return
            field = value
            updateAdsContainerHeight()
        }

    protected var isLoading: Boolean = false
    protected var isLoaded: Boolean = false
    private var isStubVisible: Boolean = false
    /**
     * Starts true, so the first updatePause() in start() calls resume() only when the window and
     * screen are active.
     */
    var isPaused: Boolean = true
    /**
     * Set by an orientation change while paused or by a location change during a load;
     * updateBanner consumes it by reloading.
     */
    protected var isReloadPending: Boolean = false

    var isWindowPaused: Boolean = false
        set(value) {
            // Unlike the other window setters, this one calls updatePause even when the controller
            // is not running.
            if ((field == value)) return
            field = value
            updatePause()
        }
    /**
     * Starts true, so after start() the controller stays paused until the window reports it is no
     * longer stopped.
     */
    var isWindowStopped: Boolean = true
        set(value) {
            if ((field == value)) return
            field = value
            if (!isRunning) return
            updatePause()
        }
    var canOpenWindow = true
    var isPortraitOrientation: Boolean = true
        set(value) {
            if ((field == value)) return
            field = value
            if (!isRunning) return
            // While paused, only a reload is queued; resume() later runs updateBanner, which sees
            // isReloadPending and reloads.
            if (this.isPaused) {
                this.isReloadPending = true
                return
            }
            // The flag makes updateBanner reload even an already loaded banner, provided ads are
            // enabled, and is cleared right after.
            isOrientationChanging = true
            updateBanner()
            updateStub()
            updateAdsContainerHeight()
            isOrientationChanging = false
        }
    var isVisible: Boolean = true
        set(value) {
            if ((field == value)) return
            field = value
            if (!isRunning) return
            updateBanner()
        }
    protected var isRunning: Boolean = false
    val onAdClicked: Signal<Any?> = Signal()

    private fun onScreenOn(event: Any?) {
        updatePause()
    }

    private fun onScreenOff(event: Any?) {
        updatePause()
    }

    /**
     * Initialize and launch
     */
    fun start() {
        this.isRunning = true

        ScreenState.on.addLambda(::onScreenOn)
        ScreenState.off.addLambda(::onScreenOff)

        updateBanner()
        updateStub()
        updateAdsContainerHeight()
        updatePause()
    }

    fun updateBanner() {
        // Must run on the main thread, so the check comes before any state is read.
        App.getMainThread().checkThread()
        doUpdateBanner()

        val areAdsEnabled = areAdsEnabled
        // Decision order: disabled ads remove any banner; a pending reload or orientation change
        // forces a reload; otherwise a load starts only when nothing is loading or loaded, so
        // repeated calls do not stack requests.
        if (!areAdsEnabled) {
            if (this.isLoading || isLoaded) {
                deleteBanner()
            }
            return
        }
        if (isReloadPending || isOrientationChanging) {
            isReloadPending = false
            reloadBanner()
            return
        }
        if (!this.isLoading && !isLoaded) {
            loadBanner()
            return
        }
    }

    private var isOrientationChanging = false
    private val loadRepeater: Repeater
    /**
     * A license change re-evaluates areAdsEnabled; for example, a purchase that sets
     * isNoAdsPurchased deletes a loading or loaded banner.
     */
    private val onLicenseChange = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateBanner()
        }
    }
    private val onLocationManagerChange = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Location changes only matter while a request is in flight; the request is then
            // restarted through a queued reload.
            if (!this@BannerController.isLoading) {
                return
            }
            this@BannerController.isReloadPending = true
            updateBanner()
        }
    }
    private val onRemoteConfigChange = object : EventListener<Event> {
        override fun onEvent(event: Event) {
        }
    }

    init {
        // Advertising is initialized when the controller is constructed, before any banner hook
        // runs.
        advertising.initialize()
        // The Repeater's action skips loading while a request is already in progress.
        loadRepeater = Repeater { if (!isLoading) loadBanner() }
        // Sets the Repeater's delay sequence, rising from 1 to 1200.
        loadRepeater.setDelays(intArrayOf(1, 2, 5, 10, 20, 40, 60, 120, 300, 1200))
    }

    companion object {
        const val TRACE = false

        const val BANNER_ID = 1
    }

    val advertising: Advertising
        get() = YoAdvertisingAccess.advertising
}
