/*
 * Runs the startup tutorial sequence. startFirstGuide launches one guide, and some guides get
 * finishedEvent listeners that dispose the ended guide and, unless it was cancelled, start the
 * next step: from location search to time swipe, to the inspector guide, then onDone. launch()
 * sets currentGuide and starts a guide, cancelling any guide already running. Subclasses extend
 * the choice through showExtraGuide, showCustomGuide, shouldShowFallback and onDone.
 */
package tutorial

import app.YoWindowApp
import app.common.DebugFlags
import app.common.Log2
import app.state.Devices
import app.diagnostics.CrashReporter
import app.sound.TimeFormat
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.PelsaLixOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions
import rs.lib.mp.event.EventListener

/**
 * Holds at most one current guide. startFirstGuide picks the first guide whose conditions hold,
 * in a fixed priority order.
 */
open class GuideHost(val win: YoWindowApp) {

    /**
     * Set by launch(), cleared by clearGuide() when that guide finishes, by cancelGuides(), or by
     * the inspector listener.
     */
    var currentGuide: GuideBase? = null

    /**
     * The window, as some guides name it.
     */
    val app: YoWindowApp
        get() = win
    private var cancelled = false

    /**
     * Makes startFirstGuide a one-time call per host.
     */
    private var startedOnce = false
    /**
     * Guards startInspectorGuide, which is reached both from startFirstGuide and from the end of
     * the time swipe guide.
     */
    private var inspectorStarted = false

    /**
     * Reached after the time swipe guide ends without being cancelled: starts the inspector guide
     * when it is neither complete nor already visible, otherwise ends the sequence with onDone.
     */
    protected open fun onFirstGuideEnded() {
        if (!GeneralOptions.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            startInspectorGuide()
            return
        }
        onDone()
    }

    /**
     * dispose() cancels an active guide, so its finishedEvent listeners see finished=true and
     * launch nothing further.
     */
    fun cancelGuides() {
        cancelled = true
        if (currentGuide != null) {
            currentGuide?.dispose()
            currentGuide = null
        }
    }

    fun clearGuide(guide:GuideBase) {
        // Identity check: a guide that was replaced must not clear the newer guide when its own
        // finish runs later.
        if (currentGuide !== guide) return
        currentGuide = null
    }

    /**
     * Starts the first guide that applies.
     * @return false when no guide was started
     */
    open fun startFirstGuide(): Boolean {
        if (startedOnce) {
            // error() throws IllegalStateException, so a second call fails instead of starting a
            // second chain.
            error("startFirstGuide() called for the second time")
        }
        startedOnce = true
        val model = YoModel

        val fixedHomeId = model.locationManager.fixedHomeId
        // Without a fixed home, location search comes first; its listener continues with the time
        // swipe guide.
        if (fixedHomeId == null) {
            val guide = InitialLocationSearchGuide(this)
            guide.finishedEvent.addListener(onFirstGuideDone)
            launch(guide)
            return true
        }

        // On large screens no guide is launched, yet true is returned, so the remaining checks are
        // skipped.
        if (Devices.isLargeScreen()) {
            return true
        }

        val tutorialComplete = GeneralOptions.isTutorialComplete

        if (!tutorialComplete) {
            Log2.info("First TimeSwipeGuide()")
            val guide: GuideBase = TimeSwipeGuide(this)
            guide.finishedEvent.addListener(onHomeGuideDone)
            launch(guide)
            return true
        }

        val hud = UiOptions.hud
        // Resumes the home tutorial at progress 1 when the HUD is hidden and the swipe-down step
        // was never completed.
        if (!hud.isVisible && !GeneralOptions.isTutorialSwipeDownComplete) {
            val guide = HomeTutorialGuide(this)
            guide.progress = 1
            guide.resumed = true
            launch(guide)
            return true
        }

        if (!GeneralOptions.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            startInspectorGuide()
            return true
        }

        if (shouldShowFallback()) return true

        val info = LocationInfoCollection.get(model.locationManager.resolveHomeId())
        val timeZoneOffsetMs = TimeFormat.dayOfYear(info.timeZone)
        if (info.isNotableDate(timeZoneOffsetMs, 4) && GeneralOptions.haveFun.isEnabled && !PelsaLixOptions.isWelcomeSeen) {
            // DeferredGuide finishes as soon as it launches and has no listener, so this branch
            // ends startup with nothing shown.
            launch(DeferredGuide(this))
            return true
        }

        if (YoModel.isMapAvailable && !GeneralOptions.wasFeatureSeen("radarButton") && !GeneralOptions.wasFeatureSeen("radar") && YoModel.remoteConfig.getBoolean("show_radar_button")) {
            // A temporary Location pointed at the selected id, used only to read today's forecast.
            val location = Location(model.locationManager, "checkForecastForRadarGuide")
            location.select(model.locationManager.selectedId)
            if (location.weather.forecast.checkPrecipitationToday()) {
                launch(RadarButtonGuide(this))
                return true
            }
        }
        if (showExtraGuide()) return true

        // && binds tighter than ||. Example: with 10 sessions, no swipes and verboseLog off, the
        // first branch is true; the rate check then needs 15 sessions, so nothing launches and the
        // checks go on. With verboseLog on, the same user gets HomeTutorialGuide.
        if (GeneralOptions.wasHudSwipedUp && GeneralOptions.wasHudSwipedDown || GeneralOptions.isTutorialSwipeDownComplete || GeneralOptions.isTutorialSwipeDownCancelled || GeneralSettings.activitySessionCount < 15 && !DebugFlags.verboseLog) {
            val now = TimeFormat.now()
            val psiDisplayTimestamp = AdsSettings.INSTANCE.psiDisplayTimestamp
            // True when the PSI was shown today and less than 60000 ms ago; in that case the rate
            // guide is skipped.
            val nagPSIDisplayed = TimeFormat.isToday(psiDisplayTimestamp) && now - psiDisplayTimestamp < 60000L
            if (YoModel.isRateAvailable && GeneralOptions.isRateRequired && YoModel.isFree && GeneralSettings.activitySessionCount >= 15 && !nagPSIDisplayed) {
                launch(LaunchGuide(this))
                return true
            }
        }
        else {
            launch(HomeTutorialGuide(this))
            return true
        }

        showCustomGuide()

        if (model.licenseManager.isSaleMode && model.licenseManager.isFree && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
            val now = TimeFormat.now()
            val lastSaleDate = GeneralOptions.lastSaleDate
            // 30 days
            val saleCooldownMs = 2592000000L
            // Starts a new sale cycle when none was recorded or the last one began more than 30
            // days ago: the next offer comes at session count 0 with a delta of 4.
            if (lastSaleDate == 0L || lastSaleDate + saleCooldownMs < now) {
                GeneralOptions.lastSaleDate = now
                GeneralOptions.setNextOfferLaunchCount("sale", 0L)
                GeneralOptions.setOfferLaunchDelta("sale", 4L)
            }
            val nextLaunch = GeneralOptions.getNextOfferLaunchCount("sale")
            // -1 disables the sale offer. Example: right after a new cycle nextLaunch is 0, so any
            // session count launches SkipToMapGuide.
            if (nextLaunch != -1L) {
                if (GeneralSettings.activitySessionCount >= nextLaunch) {
                    launch(SkipToMapGuide(this))
                    return true
                }
            }
        }
        if (Devices.isWeatherReportAvailable && !GeneralOptions.wasFeatureSeen("reportWeatherButton")) {
            launch(WeatherReportButtonGuide(this))
            return true
        }
        return false
    }

    /**
     * Hook for subclasses; returns true when a guide was started.
     */
    protected open fun showExtraGuide(): Boolean {
        // subclass can override
        return false
    }

    /**
     * Hook for subclasses, called before the sale offer check; the result is ignored.
     */
    protected open fun showCustomGuide(): Boolean {
        // subclass can override
        return false
    }

    open protected fun shouldShowFallback(): Boolean {
        return false
    }

    open fun onAllGuidesDone() {
        // subclass can override
    }

    private val onFirstGuideDone:EventListener<GuideBase> = EventListener {
        val guide = it as GuideBase
        val finished = guide.finished
        // Disposing here makes the guide's own dispose() at the end of finish() return at once.
        guide.dispose()
        if (finished) return@EventListener

        // Only small screens with an unfinished tutorial continue, with a time swipe guide marked
        // as already swiped.
        if (Devices.isLargeScreen() || GeneralOptions.isTutorialComplete) {
            return@EventListener
        }

        Log2.info("Initial TimeSwipeGuide()")
        val guide2 = TimeSwipeGuide(this)
        guide2.setTutorialSwiped(true)
        guide2.finishedEvent.addListener(onHomeGuideDone)
        launch(guide2)
    }

    fun launch(guide: GuideBase) {
        Log2.debug("GuideController", "startGuide: $guide")
        // Cancelling the old guide runs its finish(), which clears currentGuide; the new guide is
        // assigned before start() so that a guide finishing during start clears itself.
        val current = currentGuide
        if (current !== null) {
            Log2.logSevere("startGuide(), currentGuide is not null, value=$current, cancelled")
            current.cancel()
        }
        currentGuide = guide
        guide.start()
    }

    fun getGuide(): GuideBase? {
        return currentGuide
    }

    fun setGuide(value: GuideBase?) {
        currentGuide = value
    }

    private val onHomeGuideDone:EventListener<GuideBase> = EventListener {
        val guide = it as GuideBase
        val finished = guide.finished
        guide.dispose()
        if (finished) return@EventListener
        onFirstGuideEnded()
    }

    /**
     * The inspector guide is a TimerGuide; a second start attempt is recorded as a crash report
     * and ignored.
     */
    protected fun startInspectorGuide() {
        if (inspectorStarted) {
            CrashReporter.recordException(IllegalStateException("Inspector tutorial was already started"))
            return
        }
        inspectorStarted = true
        val guide = TimerGuide(this)
        guide.finishedEvent.addListener(onInspectorGuideDone)
        launch(guide)
    }

    private val onInspectorGuideDone = EventListener<GuideBase> {
            // Reads the host's current guide rather than the dispatched one; when none is set, the
            // chain stops with a log.
            val currentGuide = getGuide()
            if (currentGuide == null) {
                Log2.logSevere("Inspector tutorial was interrupted")
                return@EventListener
            }

            val guide = currentGuide
            val finished = guide.finished
            guide.dispose()
            setGuide(null)
            if (finished) {
                return@EventListener
            }
            // Reached only when the inspector guide was not cancelled.
            onDone()
        }

    protected open fun onDone() {
        // subclass can override
    }

    companion object
}
