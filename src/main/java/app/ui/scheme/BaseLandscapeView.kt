package app.ui.scheme

import app.WindowModel
import app.AppStartupTask
import app.WindowBase
import app.WindowLandscape
import app.YoWindowApp
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.hud.AppPhoneScreen
import app.hud.HudScreen
import app.hud.TabletScreenController2
import app.landscape.stage.LandscapeStage
import app.waitscreen.WaitScreenController
import app.state.Devices
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.thread.GlThreadController
import yo.lib.mp.model.location.weather.LocationWeather

abstract class BaseLandscapeView(
    val window: YoWindowApp,
    private val clientItem: String
) {
    private var started = false
    lateinit var screen: HudScreen
    private var reloadTask: Runnable? = null

    val eventDispatcher = Signal<PixiEvent>()

    val locationHolder = WindowModel(clientItem)

    private var pauseCount = 0

    lateinit var waitScreenController: WaitScreenController

    /**
     * The window's safe insets, set by the window that hosts the view.
     */
    val insets = SafeInsets()

    val touchPolicy = TouchPolicy()

    val debugTools = DebugTools(this)

    private val landscapeViewHandle = LandscapeViewHandle(this)

    val hudController by lazy { app.hud.HudController(this).also { it.start() } }

    fun getLandscapeView(): LandscapeViewHandle = landscapeViewHandle

    /** The HUD screen's landscape: it opens and loads landscapes behind the wait screen. */
    val landscapeController: WindowLandscape
        get() = screen.landscapeController

    val landscapeLoader: WindowLandscape
        get() = screen.landscapeController

    /** The landscape on the HUD screen (its container, context and view), as the store shots reach it. */
    val controller: WindowLandscape
        get() = screen.landscapeController

    /** The location's weather load, as the store shots wait on it. */
    val weatherLoader: WeatherLoadWatch
        get() = WeatherLoadWatch(locationHolder.location.weather)

    /** The display content the view shows (the HUD screen), invalidated when the landscape view must redraw. */
    val contentView: HudScreen
        get() = screen

    /**
     * Called by the window once the preload has finished (GL thread): the HUD screen starts.
     */
    fun afterPreload(preloadTask: AppStartupTask) {
        startScreen(preloadTask)
    }



    abstract val renderer: MpPixiRenderer

    /** The HUD screen as the screenshot draws it. */
    val screenshotStage: ScreenshotStage
        get() = ScreenshotStage(this)

    val stage: LandscapeStage
        get() = renderer.stage as LandscapeStage

    val threadController: GlThreadController
        get() = renderer.threadController

    val settings: WindowBase
        get() = window.nativeUi

    private val layoutListener: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            layoutScreen()
        }
    }

    val stageMode: Int
        get() = window.startState

    private fun layoutScreen() {
        val stageWidth = stage.width.toFloat()
        val stageHeight = stage.height.toFloat()
        Log2.debug("YoGlView.layout(), stageWidth=" + stageWidth + ", stageHeight=" + stageHeight)
        // The square-stage debug flag forces the screen height to equal the width.
        val screenHeight = if (DebugFlags.isSquareStage) stageWidth else stageHeight
        screen.setSize(stageWidth, screenHeight)
        screen.validate()
    }

    fun startScreen(preloadTask: AppStartupTask) {
        started = true
        screen = if (Devices.isTablet()) {
            TabletScreenController2(this)
        } else if (Devices.isPhone()) {
            AppPhoneScreen(this)
        } else {
            TabletScreenController2(this)
        }
        // Index 0 puts the screen behind every other stage child.
        stage.addChildAt(screen, 0)
        screen.initializeHud(preloadTask)
        onPreload(preloadTask)
        // Layout runs once right away because the resize listener only fires on later size
        // changes.
        layoutScreen()
        stage.sizeEvent.addListener(layoutListener)
    }

    fun stopScreen() {
        onStop()
        // screen is lateinit, so disposing before startScreen has run would throw; the flag guards
        // that, while onStop always runs.
        if (started) {
            stage.sizeEvent.removeListener(layoutListener)
            screen.dispose()
        }
    }

    abstract fun onPreload(preloadTask: AppStartupTask?)
    abstract fun onStop()

    protected fun onEventHook(event: PixiEvent) {
    }

    protected fun dispatchEvent(event: PixiEvent) {
        onEventHook(event)
        eventDispatcher.dispatch(event)
    }

    /**
     * Counted pause of the landscape: it plays only while no pause is requested.
     */
    fun requestPause() {
        pauseCount++
        screen.landscapeNest.setPlay(pauseCount <= 0)
    }

    fun requestResume() {
        pauseCount--
        screen.landscapeNest.setPlay(pauseCount <= 0)
    }

    /**
     * True while the location's weather is being loaded.
     */
    fun isBusy(): Boolean = locationHolder.location.weather.weatherTask?.isRunning == true

    fun isDisposing(): Boolean {
        return renderer.threadController.isDisposed()
    }

    fun loadWeather() {
        // Must be called on the app thread; checkThread enforces this.
        App.getThreadController().checkThread()
        val location = locationHolder.location
        if (location.mainId == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=" + isDisposing())
        }
        val weather = location.weather
        weather.loadWeather(true, 0, true)
        // In test mode one reloader is started and then re-posts itself every 5000 ms until the
        // thread controller stops it.
        if (YoWindowApp.isTestMode && reloadTask == null) {
            reloadTask = WeatherReloader(weather, this)
            reloadTask!!.run()
        }
    }

    class WeatherReloader(private val weather: LocationWeather, private val view: BaseLandscapeView) : Runnable {
        override fun run() {
            weather.current.loadWeather(true, 0, true)
            // Reposting a lambda that calls run keeps the reload loop going without a separate
            // timer.
            view.threadController.postDelayed({ this.run() }, 5000)
        }
    }


}
