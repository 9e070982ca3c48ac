/*
 * Android host layer of the window app: it wires the window's lifecycle (initialise, resume,
 * content start and stop, destroy) to the GL renderer, ads, weather reloads, guides and the
 * hosting fragment. Main-thread callbacks read state and post model or view work to the GL thread,
 * and every posted task first checks isDestroyed(). attach() must come before init(), and the
 * fragment must be set before anything that casts it to MainFragment runs. Listeners and
 * controllers that onInitialized() and the lazy getters create are torn down in onDestroy().
 * weatherUpdateDeadline connects notification intents to resume-time weather reloads.
 */
package app.landscape.organizer2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import activity.HostServices
import app.debug.DebugDialogController
import app.debug.MainFragment
import app.debug.NotificationKeys
import ads.BannerWindowController
import app.FeedbackReport
import app.landscape.organizer2.PreloadTask
import app.WindowLandscape
import app.YoWindowApp
import bitmap.BitmapManager
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.diagnostics.CrashReporter
import rs.lib.mp.event.Signal
import app.guide.LandscapeTrialGuide
import app.guide.StartupGuideController
import app.host.YoHost
import app.locale.Localizer
import app.menu.StorageAccessReason
import app.menu.PermissionCallback
import app.landscape.migration.LandscapeMigrationTask
import permission.ui.StoragePermissionWizard
import weather.promo.PromoController
import app.WindowModel
import app.hud.HudScreen
import app.renderer.GlRenderer
import rs.lib.mp.event.EventListener
import app.screenshot.ScreenshotManager
import app.screenshot.VideoCaptureController
import sound.WallpaperAudio
import app.globals.SafStorage
import app.sound.TimeFormat
import touch.GlWindowController
import tutorial.GuideHost
import tutorial.TutorialTimeSwipeController
import app.util.ThreadChecks
import yo.activity.MainActivity
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions

@SuppressLint("RtlHardcoded")
abstract class BaseHostController(
    context: Context,
    @JvmField val androidView: View,
    clientItem: String
) : YoWindowApp(clientItem) {
    /**
     * Set through attachFragment; several methods cast it to MainFragment and fail if it is
     * another fragment type.
     */
    lateinit var fragment: Fragment
        protected set
    lateinit var container: ViewGroup
    var context: Context = context
        private set
    /**
     * Created lazily by guideController and cached for later reads.
     */
    private var guideControllerInstance: ScreenshotManager? = null
    private var settingsControllerInstance: PromoController? = null
    /**
     * Holds the last controller showWizard started; onDestroy disposes it and clears the
     * reference.
     */
    private var wizard: BannerWindowController? = null
    /**
     * Created on first use by getPopupAdController2; onDestroy disposes and clears it, so a later
     * call builds a new one.
     */
    private var popupAdController2: PopupAdController? = null
    private var hostLoaded = false
    /**
     * When true, onInitialized shows the splash or interstitial, provided the window is not
     * stopped or paused and shouldSkipSplash() returns false.
     */
    var splashPending = false
    @JvmField
    val hostLoadedEvent = Signal<Any>()
    private val readyEvent = Signal<Any>()
    /**
     * Epoch milliseconds until which resume-time weather reloads are suppressed; -1 means no
     * deadline is set.
     */
    private var weatherUpdateDeadline = -1L

    init {
        nativeUi = AwinDialogController(this)
        services = HostServices()
    }

    /**
     * Added to the license manager in onInitialized and removed in onDestroy, so the view is
     * refreshed only while the window is alive.
     */
    private val licenseListener = EventListener<Any?> {
        if (isDestroyed()) return@EventListener
        refreshLandscapeView()
    }

    val guideController: ScreenshotManager
        get() = guideControllerInstance
            ?: ScreenshotManager(this).also { guideControllerInstance = it }

    val settingsController: PromoController
        get() = settingsControllerInstance
            ?: PromoController(this).also { settingsControllerInstance = it }

    // Reloads only weather that was downloaded before and is older than the remote timeout
    private fun loadCurrentWeatherIfStale() {
        // A timeout of -1 turns resume-time reloading of current weather off.
        val ttl = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        if (ttl == -1L) return
        val weather = location.location.weather
        val now = TimeFormat.now()
        val w = weather.current
        val updatedAt = w.downloadGmt
        val neverLoaded = TimeFormat.isUnset(updatedAt)
        // For example, with ttl 600000 and a download 900000 ms ago, 600000 < 900000 holds and
        // weather is reloaded; at 500000 ms ago it is skipped.
        val serverContentChanged = ttl < (now - updatedAt)
        if (neverLoaded || !serverContentChanged) return
        w.loadWeather(false, 300000L, false)
    }

    /**
     * Same rule as for current weather, measured against the forecast's long-term download time
     * and the "forecast" timeout.
     */
    private fun loadForecastIfStale() {
        val ttl = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (ttl == -1L) return
        val w = location.location.weather
        val now = TimeFormat.now()
        val f = w.forecast
        val updatedAt = f.downloadLongtermGmt
        val neverLoaded = TimeFormat.isUnset(updatedAt)
        val serverContentChanged = ttl < (now - updatedAt)
        if (neverLoaded || !serverContentChanged) return
        f.loadWeather(false, 300000L, false)
    }

    private fun loadStaleWeather() {
        // While a notification deadline is pending, both reloads are skipped.
        if (weatherUpdateDeadline != -1L) return
        loadCurrentWeatherIfStale()
        loadForecastIfStale()
    }

    override fun createScreen(): FeedbackReport {
        return DeviceInfoReport(this)
    }

    override fun createBannerController(): BannerController {
        return AndroidBannerController(
            "ca-app-pub-0000000000000000/0000000000", context,
            androidView
        )
    }

    override fun createPopupAdController(): NativePopupAdController {
        // Requires the fragment to be a MainFragment; any other type throws ClassCastException.
        return AndroidSimpleNativePopupAdController(fragment as MainFragment)
    }

    override fun onAppResume() {
        // Clears an expired deadline before the initialised check, so a deadline can lapse even
        // while the window is still loading. Example: intent at T, resume at T+100000 leaves it
        // set and skips reloads; resume at T+400000 clears it and reloads stale data.
        if (weatherUpdateDeadline != -1L && TimeFormat.now() > weatherUpdateDeadline) {
            weatherUpdateDeadline = -1L
        }
        if (!isInitialized()) {
            return
        }
        loadStaleWeather()
    }

    override fun onAppPause() {}
    private fun openGuideLandscape(infoId: String, trialCompleted: Boolean) {
        // The info id must be known to the collection; checkNotNull throws otherwise.
        val landscapeInfo: LandscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(infoId))
        // Assumes landscapeTask is the StartupGuideController built by createLandscapeTasks.
        val controller = landscapeTask as StartupGuideController
        controller.launch(
            LandscapeTrialGuide(
                controller,
                landscapeInfo.id
            ).apply { this.trialCompleted = trialCompleted }
        )
    }

    fun signalReady() {
        readyEvent.dispatch(null)
    }

    fun startWizard() {
        showWizard()
    }

    private fun showWizard() {
        val wizard = BannerWindowController(this)
        // With startState other than 2 and a MainActivity host, the controller starts hidden while
        // the activity holds its wake lock.
        if (startState != 2 && fragment is MainFragment) {
            val activity = (fragment as MainFragment).requireActivity()
            if (activity is MainActivity) {
                wizard.setHidden(activity.isWakeLockHeld)
            }
        }
        wizard.start()
        this.wizard = wizard
    }

    abstract fun onOrientationChanged(orientation: Int)

    fun finishLoading() {
        onLoadingFinished()
    }

    abstract fun requestPermissions(
        permissions: Array<String>,
        callback: PermissionCallback
    )

    /**
     * Pushes the current limited-days count to the scene, then redraws the landscape content on
     * the GL thread.
     */
    private fun refreshLandscapeView() {
        updateLimitedDays()
        glThreadController.post(object : Task2 {
            override fun run() {
                if (isDestroyed()) return
                glView.contentView.invalidate()
            }
        })
    }

    fun isPsiDisplayExpired(): Boolean {
        val now = TimeFormat.now()
        val timeout = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
        val popupAdShown = AdsSettings.INSTANCE.psiDisplayTimestamp
        // The remote timeout is in seconds, hence the factor 1000. Example: timeout 3600 and last
        // display at t0 give expired only after t0+3600000; an unset timestamp counts as expired.
        return TimeFormat.isUnset(popupAdShown) || now > popupAdShown + timeout * 1000
    }

    private fun showSplashOrInterstitial() {
        // The display time is stamped and the pending flag cleared before any ad is chosen, so
        // isPsiDisplayExpired measures from this attempt even when nothing is shown.
        AdsSettings.INSTANCE.timestampPsiDisplay()
        splashPending = false
        val nativeSplashOwner: NativeSplashAdOwner = YoModel.ad.nativeSplashOwner
        // A loaded native splash ad takes priority; the interstitial runs only when none is loaded
        // and the license cannot unlock for people.
        if (nativeSplashOwner.isLoaded()) {
            splashAdController.openDialog(splashAdCallback)
            return
        }
        if (!YoModel.licenseManager.canUnlockForPeople) {
            getPopupAdController2().showYoInterstitial(splashAdCallback)
            // Records when the buy-unlimited interstitial was shown; shouldSkipSplash compares
            // against this stamp.
            AdsSettings.INSTANCE.timestampPsiBuyUnlimited()
        }
    }

    private fun getPopupAdController2(): PopupAdController {
        return popupAdController2
            ?: PopupAdController(this).also { popupAdController2 = it }
    }

    override fun onDestroy() {
        if (YoWindowApp.logEnabled) {
            Log2.info("YoWindow.dispose(), this=$this")
        }
        // If the GUI never became ready, only the base teardown runs.
        if (!isGuiReady()) {
            super.onDestroy()
            return
        }
        // Location and GL screen are touched only once the surface exists, since both were set up
        // with it.
        if (isSurfaceReady()) {
            location.dispose()
        }
        wizard?.dispose()
        wizard = null
        popupAdController2?.dispose()
        popupAdController2 = null
        popupAdController?.dispose()
        popupAdController = null
        stage?.dispose()
        stage = null
        // Unregistered here so licenseListener cannot fire after disposal.
        YoModel.licenseManager.onChange.remove(licenseListener)
        if (isSurfaceReady()) {
            glView.stopScreen()
        }
        if (isModified()) {
            soundManager.dispose()
        }
        // Posted to the main thread, so the leak check runs after this teardown and the base
        // teardown complete.
        disposeBitmapCheck()
        super.onDestroy()
    }

    override fun onPreloadComplete() {
        val preloadTask = checkNotNull(this.preloadTask) as PreloadTask
        // A missing UI atlas is only logged and reported; a missing landscape info below is fatal.
        if (preloadTask.assets.uiAtlas == null) {
            Log2.warn("uiAtlas is null")
            CrashReporter.reportException(IllegalStateException("uiAtlas is null"))
        }
        val landscape: Landscape = preloadTask.landscape
        if (landscape.info == null) {
            throw IllegalStateException("landscape.info is null, landscape=$landscape, landscape.isDisposed()=${landscape.isDisposed}, landscape.isInitialised()=${landscape.isInitialised}")
        }
        val activity: WindowLandscape = glView.screen.windowLandscape
        // Trial notifications open a trial guide only when the host fragment is a MainFragment.
        activity.setTrialNotifier { landscapeInfoId: String, isTrialExpired: Boolean ->
            if (fragment !is MainFragment) return@setTrialNotifier
            openGuideLandscape(landscapeInfoId, isTrialExpired)
        }
        activity.onAlarmClick.add {
            // The click may arrive off the main thread, so the activity start is posted there.
            App.mainThread().post {
                val intent = Intent(context, AlarmListActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(intent)
            }
        }
    }

    override fun onInitialized() {
        // Must run on the main thread; checkThread enforces it.
        App.mainThread().checkThread()
        if (startState == 2) {
            val rate: Float = WallpaperAudio.volume
            soundManager.setVolume(rate)
        }
        updateLimitedDays()
        YoModel.licenseManager.onChange.add(licenseListener)
        loadStaleWeather()
        // Each upgrade sets its flag before discarding digests, so it runs once per install whose
        // install version code is below the threshold.
        if (GeneralOptions.installVersionCode < 461 && !GeneralOptions.werePhotoLandscapesUpgradedForYoWindow_2_4) {
            GeneralOptions.werePhotoLandscapesUpgradedForYoWindow_2_4 = true
            discardAllDigests()
        }
        if (GeneralOptions.installVersionCode < 535 && !GeneralOptions.wereRegionsUpgradedForYoWindow_2_7) {
            Log2.info("Upgrading regions")
            GeneralOptions.wereRegionsUpgradedForYoWindow_2_7 = true
            discardAllDigests()
        }
        // The popup ad controller starts only when startState is 1 and splash ads are not disabled
        // in debug options.
        if (startState == 1 && !DebugOptions.isSplashAdsDisabled) {
            getPopupAdController2().start()
        }
        if (splashPending && !isStopped() && !isPaused() && !shouldSkipSplash()) {
            showSplashOrInterstitial()
        }
        // Dispatched last, after listeners, weather checks and ads are set up.
        onBeforeNativeWindowOpen.dispatch(null)
    }

    private fun updateLimitedDays() {
        // The count is read on the calling thread and applied to the scene on the GL thread.
        val count = YoModel.licenseManager.limitedDaysCount
        glThreadController.post {
            if (isDestroyed()) return@post
            location.scene.weatherController.setLimitedDaysCount(count)
        }
    }

    private fun discardAllDigests() {
        Log2.info("YoWindow.discardDigestsForAllLocations()...")
        // Each known location's server digest is discarded; the collection is saved once after the
        // loop.
        for ((_, value) in LocationInfoCollection.map.entries) {
            val serverInfo: ServerLocationInfo = value.serverInfo
            Log2.info("digest discarded: " + serverInfo.id + ", " + serverInfo.name)
            serverInfo.discardDigest()
        }
        LocationInfoCollection.apply()
    }

    val activity: Activity
        get() = fragment.requireActivity()

    fun onIntentReceived(intent: Intent) {
        // Every intent clears any earlier deadline; only a Firebase notification sets a new one
        // 300000 ms ahead, which blocks stale-weather reloads until onAppResume finds it has
        // passed.
        weatherUpdateDeadline = -1L
        if (NotificationKeys.isFirebaseNotification(intent)) {
            weatherUpdateDeadline = TimeFormat.now() + 300000L
        }
    }

    protected abstract fun onLoadingFinished()

    fun onHostLoaded() {
        if (YoWindowApp.logEnabled) {
            Log2.info("YoWindow.onHostLoaded()")
        }
        // hostLoaded is set before the event fires, so listeners already see the host as loaded.
        hostLoaded = true
        hostLoadedEvent.dispatch(null)
    }

    override fun onReload() {}
    override fun isStandalone(): Boolean {
        // Standalone exactly when the current configuration is portrait.
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    override fun onContentStart() {
        val glView: GlWindowController = renderer
        // The surface resumes before the renderer flag changes; setActive2 gets false on start and
        // true on stop.
        renderer.glSurfaceView.onResume()
        (glView.renderer as GlRenderer).setActive2(false)
    }

    override fun onContentStop() {
        val glView: GlWindowController = renderer
        (glView.renderer as GlRenderer).setActive2(true)
        // The pause hops through the GL thread and then the main thread, so the surface pauses
        // only after the GL thread has run this task, and not at all once the window is destroyed.
        glThreadController.post {
            if (isDestroyed()) return@post
            App.mainThread().post {
                renderer.glSurfaceView.onPause()
            }
        }
    }

    /**
     * Main-thread only. Reports true while a game runs; in edit-landscape mode it reports whether
     * the editor has unsaved changes; otherwise false.
     */
    fun checkEditLandscape(callback: (Boolean) -> Unit) {
        App.mainThread().checkThread()
        if (isInitialized()) {
            if (gameController.game != null) {
                callback(true)
                return
            }
        }
        if (mode == YoWindowApp.Mode.EDIT_LANDSCAPE) {
            callback(editLandscapeController.hasChanges)
            return
        }
        callback(false)
    }

    private fun disposeBitmapCheck() {
        App.mainThread().post {
            // Runs only with debug flags on, when the host is not exiting and bitmaps remain, then
            // records the remaining items for crash reports.
            if (!DebugFlags.enabled) return@post
            if (YoHost.instance.isExiting) return@post
            if (!BitmapManager.hasItems()) return@post
            Log2.info(
                """
        BitmapManager...
        ${BitmapManager.itemsInfo()}
        """.trimIndent()
            )
            CrashReporter.setStringKey("items", BitmapManager.itemsInfo())
            Log2.warn("YoWindow.dispose() Items left in BitmapManager")
        }
    }

    override fun createLandscapeTasks(): GuideHost {
        return StartupGuideController(this)
    }

    override fun showLandscapeMissing() {
        // No-op when the popup controller was never created or was already disposed.
        popupAdController2?.requestShow()
    }

    val renderer: GlWindowController
        get() = glView as GlWindowController

    /** The scene that shows the window's location: the HUD screen of its landscape view. */
    private val WindowModel.scene: HudScreen
        get() = glView.screen

    fun selectLandscape(id: String?, player: Boolean) {
        // Must be called on the app thread controller's thread and only after preloading; a null
        // id is silently ignored.
        App.getThreadController().assertThread()
        if (!isPreloaded()) throw IllegalStateException("still preloading")
        if (id == null) return
        // Content-scheme ids are rejected when the storage access framework is not available.
        if (!SafStorage.isSafAvailable() && id.startsWith("content")) throw IllegalArgumentException("content landscape is NOT supported at this level")
        // The model's selection changes at once; the landscape opens later on the GL thread unless
        // the window has been destroyed by then.
        location.location.mainSelectLandscape(id)
        glThreadController.post(object : Task2 {
            override fun run() {
                if (isDestroyed()) return
                openLandscape(id, player)
            }
        })
    }

    private fun saveLandscapeFromDialog(`when`: DialogInterface?, id: Int) {
        // Requires a MainFragment, whose activity result controller receives the permission
        // result.
        val wizard = StoragePermissionWizard(
            fragment,
            (fragment as MainFragment).activityResultController
        )
        wizard.resultEvents.add(wizardListener)
        wizard.start(StorageAccessReason.SAVE_LANDSCAPE)
    }

    private val wizardListener: EventListener<StoragePermissionWizard.Result> =
        EventListener { e ->
            Log2.info("Wizard finished, result=" + e?.resultCode)
            // Runs on any wizard result, granted or not; migration starts only if one is required.
            if (LandscapeMigrationTask.isRequired()) {
                LandscapeMigrationTask().start()
            }
        }

    fun showSaveLandscapeDialog() {
        // The negative button only dismisses; the positive one starts the storage permission
        // wizard for saving the landscape.
        val builder = AlertDialog.Builder(fragment.requireContext())
        val title = Localizer.translate("Save the landscape to the storage")
        builder.setMessage(Localizer.translate("Keep the landscape even if YoWindow is uninstalled"))
        builder.setTitle(title)
        builder.setNegativeButton(Localizer.translate("Skip"), null)
        builder.setPositiveButton(Localizer.translate("Save") + "...") { dialog, which -> saveLandscapeFromDialog(dialog, which) }
        val dialog = builder.create()
        dialog.show()
    }

    /** Dispatched when something the window shows asks for an update (the fragment's events, the dream's ticks). */
    val updateSignal = Signal<Any>()
    /** The screen insets (status and navigation bars, cutout) that the window's UI keeps clear of. */
    var insetTop = 0
        private set
    var insetBottom = 0
        private set
    private var lastOrientation = 0

    /** Feedback and issue reports (the rating dialog's low rating, help's "Report an issue"). */
    val issueReporter: FeedbackController by lazy { FeedbackController(this) }

    /**
     * Returns the same lazily created instance as issueReporter.
     */
    fun getFeedbackController(): FeedbackController = issueReporter

    /** The native splash ad's popup (the window's native popup ad controller). */
    val splashAdController: NativePopupAdController
        get() = getNativePopupAdController()

    /** The store screenshots' controller (the window's screenshot manager). */
    val storeShotsController: ScreenshotManager
        get() = guideController

    /** The time-swipe tutorial, as the store shots open and close it over a shot. */
    val tutorialManager: TutorialTimeSwipeController
        get() = tutorialController

    /** The debug menu's video capture (video mode for a screen recorder). */
    val videoCaptureController by lazy { VideoCaptureController(this) }

    @JvmName("requireHostActivity")
    fun getActivity(): Activity = activity

    /** Launching until the preload has finished. */
    val launchController = LaunchState()

    /** The menu key on TV and in cars opens the overflow menu. */
    val tvUi = KeyMenu()
    val automotiveUi = KeyMenu()

    val debugController: DebugDialogController by lazy {
        // Built on first access from the MainFragment's overflow menu; the fragment must be set
        // and be a MainFragment by then.
        DebugDialogController((fragment as MainFragment).overflowMenuController)
    }

    @JvmName("attachFragment")
    fun setFragment(fragment: Fragment) {
        // Replaces the fragment reference; lazily built members that captured the earlier fragment
        // keep it.
        this.fragment = fragment
    }

    /**
     * Called by the host once the container, start info and fragment are in place, before the
     * preload starts.
     */
    fun init() {
        // attach() must have run first; this also records the starting orientation that
        // onActivityEvent compares against.
        check(::container.isInitialized) { "container is not set" }
        lastOrientation = context.resources.configuration.orientation
    }

    /** The Android view group the window's views go in (a daydream's layout). */
    fun attach(container: ViewGroup) {
        this.container = container
    }

    fun isPortrait(): Boolean = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * True only after initialisation and while the landscape editor is running.
     */
    fun isWizardActive(): Boolean = isInitialized() && editLandscapeController.running

    /**
     * The activity reports a change; the window tells its subclass when the orientation changed.
     */
    fun onActivityEvent() {
        val orientation = context.resources.configuration.orientation
        // Repeated events with the same orientation are ignored, so subclasses hear each change
        // once.
        if (orientation == lastOrientation) return
        lastOrientation = orientation
        onOrientationChanged(orientation)
    }

    fun setInsets(top: Int, bottom: Int) {
        // Unchanged values do nothing; otherwise the landscape view gets the insets once the
        // surface exists, and onViewResize is dispatched either way.
        if (insetTop == top && insetBottom == bottom) return
        insetTop = top
        insetBottom = bottom
        if (isSurfaceReady()) {
            landscapeView.insets.set(top.toFloat(), bottom.toFloat())
        }
        onViewResize.dispatch(null)
    }

    /**
     * A landscape was changed (a photo landscape saved): it is reloaded where it shows.
     */
    fun onLandscapeUpdated(landscapeId: String, immediate: Boolean) {
        // An unknown id skips the flag, but updateLandscape still runs.
        LandscapeInfoCollection.getOrNull(landscapeId)?.isReloadPending = true
        updateLandscape(immediate)
    }

    fun requestStorageSetup() {
        showSaveLandscapeDialog()
    }

    /**
     * Back goes first to the window's own children: the landscape editor's previous page, then a
     * running game. The callback gets whether one of them took it.
     */
    fun onBackPressed(callback: (Boolean) -> Unit) {
        App.mainThread().checkThread()
        // Before initialisation nothing can consume back, so the callback gets false.
        if (!isInitialized()) {
            callback(false)
            return
        }
        if (editLandscapeController.goBack()) {
            callback(true)
            return
        }
        // tryExit runs on the background thread and its result is handed back to the main thread
        // for the callback.
        App.backgroundThread.post {
            val busy = gameController.tryExit()
            App.mainThread().post { callback(busy) }
        }
    }

    fun showShare() {
        (fragment as MainFragment).share()
    }

    override fun goBack() {
        // Posted, and skipped if the window was destroyed in the meantime or the fragment is not a
        // MainFragment.
        App.mainThread().post {
            if (isDestroyed()) return@post
            (fragment as? MainFragment)?.onBackPressed()
        }
    }

    inner class LaunchState {
        fun isLaunching(): Boolean = preloadTask != null
    }

    inner class KeyMenu {
        fun openMenu() {
            // Opening is posted to the main thread and dropped once the window is destroyed.
            App.mainThread().post {
                if (isDestroyed()) return@post
                (fragment as MainFragment).overflowMenuController.open()
            }
        }
    }

    /**
     * Passed to both the splash dialog and the interstitial; it does nothing on completion.
     */
    private val splashAdCallback: () -> Unit = {}

    private fun shouldSkipSplash(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) {
            return true
        }
        // When startState is 1 and a guide is showing, the splash is skipped.
        if (startState == 1 && landscapeTask.currentGuide != null) {
            return true
        }
        // A loaded native splash is never skipped, whatever the buy-unlimited timer says.
        if (YoModel.ad.nativeSplashOwner.isLoaded()) {
            return false
        }
        val popupAdShown: Long = AdsSettings.INSTANCE.psiBuyUnlimitedTimestamp
        val timeout: Long = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
        // Timeout in seconds. Example: timeout 86400, shown at t0 gives skip until t0+86400000,
        // then show; an unset stamp means show.
        if (TimeFormat.isUnset(popupAdShown) || TimeFormat.now() >= popupAdShown + timeout * 1000) {
            return false
        }
        return true
    }
}
