/*
 * Base for the wallpaper's on-screen layout: a Box that hosts the landscape scene with a HUD above
 * it. attachLandscape builds everything in one pass: the landscape container and its controller,
 * the scene container, the HUD with its title overlay and panel, and the landscape layer, then the
 * subclass's setupChildren, and finally the weather UI scheme. Panel state and layout changes
 * invalidate the box, landscape context changes retune the dark glass, and doBeforeChildrenDispose
 * removes those subscriptions. Covers, glass and shade are created lazily for subclasses to place.
 */
package app.wallpaper

import android.content.Intent
import app.animation.SlideTweens
import app.common.App
import app.state.Devices
import app.common.Log2
import layers.LandscapeLayer
import app.indicator.LandscapePanel
import panel.TopCover
import app.common.AppContext
import observable.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorQuad
import widget.DisplayBounds
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import app.interpolation.Tween
import app.ui.NanoMonitor as EventDispatcher
import app.ui.UiControl
import app.ui.scheme.WeatherUiScheme
import util.MathUtil
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.wallpaper.Wallpaper

abstract class WallpaperScreen(engine: Wallpaper.WallpaperEngine) : Box() {

    lateinit var landscapeController: WallpaperLandscapeController
    private lateinit var landscapeNest: LandscapeContainer
    protected lateinit var hud: UiControl
    protected lateinit var landscapePanel: LandscapePanel
    protected lateinit var hudController: LocationTitleOverlay
    @JvmField
    protected var active = false
    private var dimmed = false
    protected lateinit var dispatcher: EventDispatcher
    @JvmField
    protected var darkGlass: ColorQuad? = null
    private var initialized = false
    @JvmField
    protected var coverHeight = 0
    private var offsetY = 0f
    private var offsetTween: Tween? = null
    @JvmField
    protected var density = 0
    protected lateinit var landscapeLayer: LandscapeLayer
    private lateinit var uiSchemeController: WeatherUiScheme
    lateinit var engine: Wallpaper.WallpaperEngine
    protected lateinit var sceneContainer: DisplayContainer
    private var bottomCover: ColorQuad? = null
    private var topCover: TopCover? = null

    /**
     * Both panel listeners only invalidate, so the next layout pass picks up the panel's new state
     * or size.
     */
    private val landscapeListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }
    private val panelListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }
    /**
     * Acts only once the dark glass exists; until getDarkGlass is called, context changes are
     * ignored here.
     */
    private val darkGlassListener =
            object : EventListener<DeltaEvent> {
                override fun onEvent(event: DeltaEvent) {
                    val glass = darkGlass
                    if (glass != null) {
                        updateDarkGlassAlpha(glass)
                    }
                }
            }

    init {
        this.engine = engine
        this.sceneContainer = DisplayContainer()
        // Two vertices are fully transparent and two are opaque black, so the quad fades to black
        // across its area.
        this.bottomCover =
                ColorQuad().apply {
                    name = "bottom_cover"
                    setVertexColor(0, 0)
                    setVertexColor(1, 0)
                    setVertexColor(2, 0xff000000L.toInt())
                    setVertexColor(3, 0xff000000L.toInt())
                }
    }

    /**
     * Must run after this box is on a stage, because the checkNotNull on stage below throws
     * otherwise; ScreenManager adds the screen to the stage before calling it. Until this runs,
     * getLandscape and getLandscapeContext throw, because their lateinit fields are unset.
     */
    fun attachLandscape(landscape: Landscape) {
        val renderContext = engine.landscapeContext
        landscapeNest = LandscapeContainer(renderContext)
        Log2.log("Wallpaper, landscapeNest=$landscapeNest")
        landscapeController =
                WallpaperLandscapeController(engine, landscapeNest, engine.landscapeContext)
        landscapeController.attach(landscape)
        initialized = true
        addChild(sceneContainer)
        dispatcher = EventDispatcher()
        App.getMainThread().post {
            isDisposed
        }
        // The status bar's height in pixels: the top inset of the screen.
        val resources = AppContext.getContext().resources
        density = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))
        sceneContainer.addChild(landscapeNest)
        hud = UiControl()
        addChild(hud)
        hudController = LocationTitleOverlay(this)
        DisplayUtils.addOrRemoveChild(hud, hudController, true)
        val layer = LandscapeLayer()
        layer.attach(landscapeNest)
        landscapeLayer = layer
        landscapePanel = WallpaperLandscapePanel(landscapeNest)
        hud.addChild(landscapePanel)
        landscapePanel.onStateChange.add(landscapeListener)
        landscapePanel.onLayoutChange.add(panelListener)
        getLandscapeContext().onChange.add(darkGlassListener)
        // Subclasses run after the panel, layer and listeners exist, so they can place these in
        // their layout.
        setupChildren()
        val currentStage = checkNotNull(this.stage)
        val scheme = WeatherUiScheme(currentStage.uiManager, landscapeNest)
        scheme.subscribe()
        uiSchemeController = scheme
        threadController.getThreadHandler().requestApply()
    }

    protected abstract fun setupChildren()

    /**
     * initialized is set only in attachLandscape, so a screen disposed before a landscape was
     * attached skips the lateinit fields.
     */
    override fun doBeforeChildrenDispose() {
        if (initialized) {
            landscapePanel.onStateChange.remove(landscapeListener)
            landscapePanel.onLayoutChange.remove(panelListener)
            getLandscapeContext().onChange.remove(darkGlassListener)
            uiSchemeController.unsubscribe()
        }
        if (initialized) {
            landscapeController.detach()
        }
    }

    private var statusBarShade: DisplayBounds? = null

    /**
     * The shade behind the status bar, made on first use; the layout colours, sizes and adds it.
     */
    protected fun getStatusBarShade(): DisplayBounds {
        return statusBarShade ?: DisplayBounds().also {
            it.name = "statusBarShade"
            statusBarShade = it
        }
    }

    /**
     * Uniform translucent black on all four vertices; its overall alpha is then driven by sun
     * elevation through updateDarkGlassAlpha.
     */
    protected fun getDarkGlass(): ColorQuad {
        var glass = darkGlass
        if (glass == null) {
            glass = ColorQuad()
            darkGlass = glass
            glass.name = "darkGlass"
            glass.setVertexColor(0, 0x60000000L.toInt())
            glass.setVertexColor(1, 0x60000000L.toInt())
            glass.setVertexColor(2, 0x60000000L.toInt())
            glass.setVertexColor(3, 0x60000000L.toInt())
        }
        return glass
    }

    protected fun getTopCover(): TopCover {
        var cover = topCover
        if (cover == null) {
            cover = TopCover()
            topCover = cover
            cover.name = "top_cover"
        }
        return cover
    }

    fun getLandscape(): Landscape = landscapeNest.getLandscape()

    fun getLandscapeContext(): LandscapeContext = landscapeController.context

    /**
     * setActive and setDimmed invalidate only on an actual change, so repeated calls with the same
     * value do nothing.
     */
    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        invalidate()
    }

    // Moves the scene at once when the renderer does not animate, else tweens it
    protected fun setOffsetY(value: Float) {
        if (offsetY == value) return
        offsetY = value
        val renderer = requireStage().renderer
        // A renderer drawing only on request does not animate.
        if (renderer.isRenderRequired()) {
            sceneContainer.setY(value)
            renderer.requestRender()
            return
        }

        val tween = offsetTween
        if (tween == null) {
            val newTween = SlideTweens.slideVertical(sceneContainer)
            newTween.setDuration(250L)
            offsetTween = newTween
            sceneContainer.setY(value)
            return
        }
        tween.setTarget(value)
        if (tween.isRunning()) {
            tween.cancel()
        }
        tween.start()
    }

    fun setDimmed(value: Boolean) {
        if (dimmed == value) return
        dimmed = value
        invalidate()
    }

    /**
     * Requires a non-null info on any non-null landscape; checkNotNull throws otherwise.
     */
    protected fun isSkyOrOcean(landscape: Landscape?): Boolean {
        if (landscape == null) return false
        val id = checkNotNull(landscape.info).id
        return "com.yowindow.sky" == id || "com.yowindow.ocean" == id
    }

    /**
     * Maps sun elevation from the range 3 to 5 onto alpha 0 to 1, so the glass is clear at
     * elevation 3 and at full alpha at 5.
     */
    protected fun updateDarkGlassAlpha(glass: ColorQuad) {
        val alpha =
                MathUtil.map(
                        getLandscapeContext().sunElevation,
                        3.0f,
                        5.0f,
                        0.0f,
                        1.0f
                )
        glass.setAlpha(alpha)
    }

    /**
     * Posts a second main-thread action that opens the alarm list. Android requires
     * FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is not an activity.
     */
    private object PostInitAction : Function0<Unit> {
        override fun invoke() {
            App.getMainThread().post(OpenAlarmListAction)
        }

        private object OpenAlarmListAction : Function0<Unit> {
            override fun invoke() {
                val context = AppContext.getContext()
                val intent = Intent(context, AlarmListActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        }
    }
}
