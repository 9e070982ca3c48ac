/*
 * An abstract screen that stacks a landscape container under a HUD overlay and wires the two
 * together. initializeHud must run once before most members are used: it builds the landscape
 * container, subscribes listeners, calls the subclass's doInit and starts the timer queue, while
 * doBeforeChildrenDispose removes those subscriptions again. Landscape swaps and landscape deltas
 * both end in updateHudPosition, which sets the limit on the shared hudReadConflict model.
 * Floating messages are counted so that changeEvent fires only when the screen gains its first
 * message or loses its last. An inspector transition runs in order: prepareTransition, repeated
 * applyAlpha calls, then restoreHud.
 */
package app.hud

import app.snooze.SnoozePanel
import app.animation.SlideTweens
import app.common.App
import ui.scroll.DebugContainer
import app.copyright.CopyrightBar
import app.state.Devices
import effect.HeartAnimation
import app.indicator.PullRefreshController
import app.indicator.SmoothGradientCover
import pelsaLix.PelsaLixBadges
import app.view.task.ViewTask
import app.header.HeaderView
import layout.DebugLayout
import app.common.Log2
import platform.Threads
import app.diagnostics.CrashReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.TextureSprite
import app.ui.scheme.BaseLandscapeView
import app.ui.scheme.WeatherUiScheme
import galnorel.ClockView
import inspector.SheetView
import app.interpolation.Tween
import app.ui.Button2
import app.ui.ButtonModel
import app.ui.NanoMonitor
import app.ui.UiControl
import app.AppStartupTask
import app.WindowLandscape
import app.YoWindowApp
import observable.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.gl.landscape.core.gestureController
import rs.lib.mp.thread.timerQueue
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.DebugOptions
import kotlin.math.max
import kotlin.math.min

/**
 * The controller fields with protected setters are assigned nowhere in this class. The displayMode
 * setter, applyAlpha, prepareTransition and restoreHud read them, so those members throw
 * UninitializedPropertyAccessException until a subclass has set them.
 */
abstract class HudScreen(val view: BaseLandscapeView) : Box() {
    /**
     * Dispatched when the result of [hasText] changes.
     */
    @JvmField
    val changeEvent = Signal<Event>()
    /**
     * Number of messages currently playing. showMessage raises it before play and each message's
     * onFinish lowers it again.
     */
    private var textCount = 0

    val secondaryBar = UiControl()
    @JvmField
    val glassView = ColorQuad().apply { setInteractive(true) }
    /**
     * Scratch point reused by createHudMessage for the horizon conversion, so no new point is
     * allocated per message.
     */
    private val tmpPoint = PointF2()
    /**
     * Equal values return early. Any real change makes every dependent controller refresh and then
     * relays out the screen, so setting this before the controllers exist throws.
     */
    var displayMode = 0
        set(value) {
            if (field == value) return
            field = value
            liveButtonController.update()
            timeIndicatorController.update()
            inspectorFolderController.update()
            restoreLandscapeViewButtonController.forceUpdate()
            precipitationChanceController.refresh()
            infoFlowController.update()
            invalidate()
        }
    /**
     * Last target passed to animateHudY. It starts as NaN, which never equals a float, so the
     * first call is never skipped.
     */
    private var landscapeY = Float.NaN

    /**
     * Set once by initializeHud. doBeforeChildrenDispose checks it so that disposing a screen that
     * was never initialized touches no lateinit field.
     */
    protected var initialized = false
        private set
    protected val invalidateListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            invalidate()
        }

    }
    /**
     * Listens on landscapeNest.landscapeChanged. When the landscape instance differs by identity,
     * hudListener moves from the old landscape's delta signal to the new one. The position is
     * recomputed in either case.
     */
    private val landscapeChangeListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (currentLandscape !== landscape) {
                val previous = currentLandscape
                previous?.landscapeDeltaSignal?.remove(hudListener)
                currentLandscape = landscape
                landscape.landscapeDeltaSignal.add(hudListener)
            }
            updateHudPosition()
        }

    }
    /**
     * The landscape that hudListener is currently attached to. It is null before initializeHud and
     * after disposal.
     */
    private var currentLandscape: Landscape? = null

    private val hudListener = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            updateHudPosition()
        }

    }
    /**
     * Has no initializer; the init block at the end of the class assigns it during construction,
     * so it is set before any outside code can read it.
     */
    protected var hudRefreshListener: EventListener<Event?>
        private set
    /**
     * Asks landscapeNest on every read, so it always gives the current landscape, and it throws
     * before initializeHud.
     */
    val landscape: Landscape
        get() = landscapeNest.getLandscape()
    val landscapeModel
        get() = landscapeController.model
    val windowModel: YoWindowApp
        get() = view.window

    /** The settings of the screen's landscape: its context (insets, clocks). */
    val landscapeSettings: LandscapeContext
        get() = landscapeNest.context
    lateinit var header: HeaderView
        protected set
    lateinit var hud: HudView
        protected set
    lateinit var topBar : UiControl
    var hudOffset = 0f
    lateinit var refreshSwitchController: PullRefreshController
        protected set
    @JvmField
    var hudTopOffset = 0f
    @JvmField
    var bottomOffset = 0f
    lateinit var nanoMonitor: NanoMonitor
    lateinit var landscapeNest: LandscapeContainer

    /** The container the window's landscape stands in. */
    val landscapeContainer: LandscapeContainer
        get() = landscapeNest
    lateinit var landscapeController: WindowLandscape
    lateinit var timeBarController: TimeBarController
        protected set
    lateinit var forecastPanelController: MomentPanelController
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var inspectorFolderController: InspectorFolderController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var precipitationChanceController: PrecipitationChance
        protected set
    lateinit var restoreLandscapeViewButtonController: UndoButtonController
        protected set
    lateinit var actionsContainer: DebugContainer
        protected set
    lateinit var bottomContainer: DebugContainer
        protected set
    lateinit var reportWeatherButton: ReportWeatherButton
        protected set
    lateinit var radarButton: RadarButton
    lateinit var landscapeButton: LandscapeButton
    lateinit var testButton: Button2

    /**
     * The developer's button that shows or hides the debug panel.
     */
    val debugActionButton: Button2 by lazy {
        Button2().apply {
            name = "debugActionButton"
            init()
            ensureLabel().setText("D")
            onPress.add {
                App.backgroundThread.post {
                    DebugOptions.isPanelVisible = !DebugOptions.isPanelVisible
                }
            }
        }
    }
    lateinit var alarmPromptController: SnoozePanel
        protected set

    /** The alarm's snooze prompt, as the alarm controller takes it. */
    fun getSnoozePanel(): SnoozePanel = alarmPromptController
    var locationButton: LocationButton? = null
        protected set
    var notePanel: ForecastButton? = null
        protected set
    protected var hudSettings: AnimatedYContainer? = null
    lateinit var eventBox: PelsaLixBadges
    @JvmField
    protected var game: ViewTask? = null
    private var arrow: SmoothGradientCover? = null
    protected lateinit var copyrightBar: CopyrightBar
    protected lateinit var timeBarContainer: DisplayContainer
    protected lateinit var uiSchemeController: WeatherUiScheme
    lateinit var debugPanelController: DebugPanelController
        protected set
    private var yAnimation: Tween? = null
    private var hudTransitionStartAlpha = 0f
    private var hudTransitionPending = false
    private var hudTransitionStart = 0f
    lateinit var hudReadConflict : ButtonModel
        private set


    /**
     * Registered on the gesture controller's tap signal. It copies the touch policy's verdict onto
     * the event, and the cast throws if the signal passes null.
     */
    private fun updateConsumed(e: Event?) {
        val consumed = view.touchPolicy.isTapConsumed()
        (e as Event).consumed = consumed
    }

    /**
     * The landscape horizon is converted from the content container into this screen's
     * coordinates. The message then starts at hudOffset, or 20% of the way down toward the horizon
     * when the horizon lies lower. For example, hudOffset 100 and horizon 600 give a top of 100 +
     * 500 × 0.2 = 200. While the message shows, the landscape's alpha layer fades to 0 over 1000
     * ms.
     */
    private fun createHudMessage(text: String): HudMessage {
        val scheme = view.stage.uiManager
        val lv = landscape.view
        val container = lv.contentPart.container
        tmpPoint.y = lv.horizonY.toFloat()
        container.localToGlobal(tmpPoint, tmpPoint)
        this.globalToLocal(tmpPoint, tmpPoint)
        val targetY = tmpPoint.y
        val message = HudMessage(scheme, this)
        message.setCenterX(this.width / 2)
        message.setTopY(hudOffset)
        // A NaN horizon, or a horizon above hudOffset, leaves the message at hudOffset.
        if (!java.lang.Float.isNaN(targetY)) {
            if (hudOffset < targetY) {
                message.setTopY(hudOffset + (targetY - hudOffset) * 0.2f)
            }
        }
        message.setAlign(1)
        message.setStartScale(1.2f)
        message.setFinishScale(2.4f)
        message.setDuration(4000)
        val alpha = scheme.getAlpha("alpha")
        val color = scheme.getColor("color")
        // A color of -1 is treated as missing. The scheme's text is recorded as a crash key first,
        // so the report shows which scheme lacked it.
        if (color == -1) {
            CrashReporter.setStringKey("scheme", scheme.toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        message.textField.setColor(color)
        message.alpha = alpha
        message.textField.let {
            it.setText(text)
            // The 600 px wrap width is scaled by the DPI factor, so it stays the same physical
            // width.
            it.setWrapWidth(600 * scheme.dpiScale)
        }

        // Fade the landscape layer out while the message is shown and back in once it hides
        val model = landscape.view.alphaLayer
        val alphaTween = model.alphaTween
        alphaTween.setTarget(0f)
        alphaTween.setDuration(1000)
        alphaTween.start()
        message.onHide.once(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                // onHide can arrive after the screen was disposed; the fade back to full alpha
                // over 2000 ms is skipped then.
                if (isDisposed) return
                with(model.alphaTween) {
                    setTarget(1f)
                    setDuration(2000)
                    start()
                }
            }

        })
        return message
    }

    /**
     * changeEvent fires only when hasText flips. Going from 1 to 2 messages dispatches nothing;
     * going from 1 to 0 dispatches.
     */
    private fun updateTextCount(n: Int) {
        if (textCount == n) return
        val had = hasText()
        textCount = n
        if (had != hasText()) {
            changeEvent.dispatch(null)
        }
    }

    /**
     * Shows temporary message over hud
     */
    fun showMessage(text: String) {
        val m = createHudMessage(text)
        m.onFinish.once(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                updateTextCount(textCount - 1)
            }

        })
        // The count rises here and falls on onFinish, so hasText stays true while any message is
        // still playing.
        updateTextCount(textCount + 1)
        m.play()
    }

    /**
     * Computes the y limit of the hudReadConflict model from the manifest's conflict level, and
     * returns early while this screen has no size. For example, height 1000, landscape view height
     * 800, level 500, vector scale 1 and container scale 2 give yy = -300 and a limit of 1000 + 2
     * × -300 = 400.
     */
    fun updateHudPosition() {
        if (this.height.isNaN()) {
            // size is not set yet
            return
        }
        val info: LandscapeInfo = landscape.info ?: error("Required value was null.")
        val defaultHudLevel = info.manifest.defaultView.hudConflictLevel
        // A level of -1 passes through as a limit of -1.
        val y = if (defaultHudLevel == -1f) {
            -1
        } else {
            // convert the landscape's conflict level into hud coordinates
            val lv = landscape.view
            val container = lv.contentPart.container
            // The level is measured from the top of the landscape view in vector units, so
            // subtracting the view height puts it relative to the bottom.
            val yy = -lv.height + defaultHudLevel * lv.vectorScale
            val global = this.height + container.scale * yy
            global.toInt()
        }
        hudReadConflict.limitY = y
    }

    /**
     * Finishes a pending inspector transition. If progress sits exactly at 0 or 1 the transition
     * completes; otherwise the inspector animates to the nearer end, where progress above 0.5
     * passes true. The touch targets that prepareTransition disabled are then enabled again.
     */
    fun restoreHud() {
        if (hudTransitionPending) {
            hudTransitionPending = false
            val progress = inspectorFolderController.getProgress()
            if (progress == 0f || progress == 1f) {
                inspectorFolderController.completeTransition()
            } else {
                inspectorFolderController.animateTo(progress > 0.5)
            }
        }
        forecastPanelController.getOrCreateView().setInteractive(true)
        timeBarController.touchTarget.setInteractive(true)
    }

    /**
     * Undoes the subscriptions that initializeHud made, including detaching hudListener from
     * whichever landscape currently holds it.
     */
    override fun doBeforeChildrenDispose() {
        if (!initialized) return
        glassView.dispose()
        landscapeNest.gestureController.onTap.remove(::updateConsumed)
        uiSchemeController.unsubscribe()
        eventBox.dispose()
        bottomContainer.sizeChanged.remove(invalidateListener)
        nanoMonitor.dispose()
        debugPanelController.removeListeners()
        refreshSwitchController.release()
        landscapeController.dispose()
        landscapeChangeListenerRemoval()
        landscapeNest.landscapeChanged.remove(landscapeChangeListener)
        windowModel.onViewResize.remove(::onWindowConfigChange)
        windowModel.onModeChange.remove(::onWindowModeChange)
    }
    private fun landscapeChangeListenerRemoval() {
        val previous = currentLandscape
        if (previous != null) {
            previous.landscapeDeltaSignal.remove(hudListener)
            currentLandscape = null
        }
    }

    /**
     * The actions container keeps its alpha on TV devices. While a transition is pending, the
     * inspector's progress follows the change in alpha since prepareTransition, clamped to 0..1.
     * For example, a start of 0, a start alpha of 0.2 and an alpha of 0.7 give 0.5.
     */
    open fun applyAlpha(alpha: Float) {
        timeBarController.timeBar.timeline.alpha = alpha
        timeBarController.timeBar.alpha = alpha
        forecastPanelController.view.alpha = alpha
        if (!Devices.isTv()) {
            actionsContainer.alpha = alpha
        }
        if (hudTransitionPending) {
            val progress = min(1f, max(0f, hudTransitionStart + alpha - hudTransitionStartAlpha))
            inspectorFolderController.applyProgress(progress)
        }
    }

    /**
     * Prepares the HUD for a transition driven by [globalAlpha].
     */
    fun prepareTransition(globalAlpha: Float, isAnimate: Boolean) {
        val stage = requireStage()
        hudTransitionStartAlpha = globalAlpha
        val isDesktopView = Devices.isDesktop
        val isTransitionEnabled = !(Devices.isMobile() && !isDesktopView)
        val inspector = inspectorFolderController.inspector ?: error("Required value was null.")
        hudTransitionPending = isTransitionEnabled && (inspectorFolderController.isActive() || UiOptions.Hud.inspector.isVisible) && inspector.isOpen() != isAnimate
        if (hudTransitionPending) {
            if (!isAnimate) {
                // Without animation the full view selection is cleared before the transition
                // starts.
                inspectorFolderController.folder.isFullViewSelected = false
            }
            hudTransitionStart = if (inspector.isOpen()) 1f else 0f
            if (inspectorFolderController.isActive()) {
                hudTransitionStart = inspectorFolderController.getProgress()
            }
            inspectorFolderController.startTransition(isAnimate)
        }
        forecastPanelController.getOrCreateView().setInteractive(false)
        timeBarController.touchTarget.setInteractive(false)
    }

    fun removeGame() {
        // Throws if no game was added through addGame.
        val game: ViewTask = this.game ?: error("Required value was null.")
        removeChild(game)
        invalidate()
    }

    /**
     * check makes a second call throw. landscapeNest is built first because the landscape getter,
     * the UI scheme and the landscape controller all read it. It is also added as a child before
     * hud, so the HUD is the later child.
     */
    fun initializeHud(preloadTask: AppStartupTask) {
        check(!initialized)
        initialized = true
        requireStage().uiManager.let { canvas ->
            hud = HudView(this)
            hud.name = "hud"

            landscapeNest = LandscapeContainer(preloadTask.landscapeContext)
            Log2.d("After LandscapeNest created, landscapeNest=$landscapeNest")
            landscapeNest.landscapeChanged.add(landscapeChangeListener)
            val landscape = landscapeNest.getLandscape()
            landscape.landscapeDeltaSignal.add(hudListener)
            uiSchemeController = WeatherUiScheme(canvas, landscapeNest).apply { subscribe() }
            hudReadConflict = ButtonModel()
            landscapeController = WindowLandscape(view, landscapeNest, view.renderer)
            landscapeController.applyPreloadResult(preloadTask.landscape)
            // Matches the landscape that hudListener was just added to, so the first
            // landscapeChanged event detaches it from the right signal.
            currentLandscape = landscape
            addChild(landscapeNest)
            refreshSwitchController = PullRefreshController(this@HudScreen)
            landscapeNest.gestureController.onTap.add(::updateConsumed)
            addChild(hud)
            copyrightBar = CopyrightBar(this@HudScreen)

            eventBox = PelsaLixBadges(view)
            val layout = DebugLayout()
            // bottomOffset is read once here, so later changes to it do not alter the layout gap.
            layout.setGap(bottomOffset)
            bottomContainer = DebugContainer(layout)
            bottomContainer.name = "bottomContainer"
            bottomContainer.autoSize = true
            bottomContainer.sizeChanged.add(invalidateListener)
            nanoMonitor = NanoMonitor()
            windowModel.onViewResize.add(::onWindowConfigChange)
            windowModel.onModeChange.add(::onWindowModeChange)

            val testButton = Button2()
            // The test button shares hudReadConflict, the model whose limitY updateHudPosition
            // sets.
            testButton.setModel(hudReadConflict)
            val eggSprite = view.stage.getAtlas().getSprite("egg")
            eggSprite.setScale(0.5f)
            testButton.setIcon(eggSprite)
            testButton.onPress.add {
                Threads.main().post(EditTaskHandler(this@HudScreen))
            }
            this.testButton = testButton

            // The subclass hook runs after the base members above exist; the debug panel and the
            // timer queue follow it.
            doInit()
            debugPanelController = DebugPanelController(view)
            debugPanelController.addListeners()
            threadController.timerQueue.start()
        }
    }

    protected abstract fun doInit()

    /**
     * The window's landscape on this screen.
     */
    val windowLandscape: WindowLandscape
        get() = landscapeController

    /**
     * The forecast panel's view, which shows only the days the licence allows.
     */
    val weatherController: ClockView
        get() = forecastPanelController.getOrCreateView()

    /**
     * The weather inspector's sheet, once the HUD is initialised.
     */
    val sheetView: SheetView?
        get() = if (::inspectorFolderController.isInitialized) inspectorFolderController.folder else null

    /**
     * The window's landscape view, which holds the shown landscape.
     */
    val landscapeManager: BaseLandscapeView
        get() = view

    /**
     * Shows everything again: the HUD is laid out anew and every part of the landscape refreshes
     * what it shows, on the screen's thread (the location button asks for it on the main thread).
     */
    fun refresh() {
        // Posted to the screen's thread, so both the relayout and the landscape-wide invalidation
        // run there, whichever thread calls.
        threadController.post {
            invalidate()
            landscapeNest.context.invalidateAll()
        }
    }

    /**
     * The landscape, whose drags move the time (the time-swipe tutorial's arrow points at it).
     */
    val arrowPanel: LandscapeContainer
        get() = landscapeNest

    /**
     * The developer's debug panel of this screen.
     */
    val debugPanel: DebugPanelController
        get() = debugPanelController

    /**
     * The thanks for a weather report: the text shows as a message over the HUD.
     */
    fun setThanksText(text: String) {
        showMessage(text)
    }

    /**
     * The hearts that go with the thanks for a weather report.
     */
    fun createThanksAnimation(): HeartAnimation = createHeartAnimation()

    fun addGame(game: ViewTask) {
        this.addChild(game)
        this.game = game
        invalidate()
        apply()
    }

    /**
     * Creates a heart animation placed between the hud and the landscape horizon.
     */
    fun createHeartAnimation(): HeartAnimation {
        // The heart area spans from hudOffset down to the horizon when the horizon is lower;
        // otherwise it uses the full screen height. An area shorter than 200 dp grows to 200,
        // centred on the old area: hudOffset 300, horizon 380 and scale 1 give a height of 80, so
        // y becomes 240 and the height 200.
        val widthSelect = width
        var heartHeight = height
        var y = hudOffset
        val lv = landscape.view
        val container = lv.contentPart.container
        val targetY = PointF2()
        targetY.y = lv.horizonY.toFloat()
        container.localToGlobal(targetY, targetY)
        this.globalToLocal(targetY, targetY)
        val horizonY = targetY.y
        if (!java.lang.Float.isNaN(horizonY)) {
            if (hudOffset < horizonY) {
                heartHeight = horizonY - y
            }
        }
        val stage = this.stage ?: error("Required value was null.")
        val scale = stage.uiManager.dpiScale
        val min = 200 * scale
        if (heartHeight < min) {
            y -= (min - heartHeight) / 2
            heartHeight = min
        }
        val heart = HeartAnimation(landscapeController.model)
        heart.symbol = "Heart"
        heart.setX(0f)
        heart.setY(y)
        heart.setWidth(widthSelect)
        heart.setHeight(heartHeight)
        val spriteTree = view.stage.landscapeTextures.landscapeShareTask.spriteTree ?: error("Required value was null.")
        val sprite = spriteTree.createDisplayObject(heart.symbol) as TextureSprite
        // Sizes the sprite to 20 dp across, with a maximum of twice that; the hearts are fainter
        // when the light is dark.
        heart.spriteScale = 20f * scale / sprite.width
        heart.maxScale = heart.spriteScale * 2f
        val alpha = if (landscapeModel.light.isDark()) 0.15f else 0.45f
        heart.setHeartAlpha(alpha)
        heart.setDuration(6000)
        heart.setCount(7)
        return heart
    }

    /**
     * Built on first use with direction 3 and reused after that.
     */
    protected fun getOrCreateArrow(): SmoothGradientCover {
        var arrow = this.arrow
        if (arrow != null) return arrow
        arrow = SmoothGradientCover().apply {
            setDirection(3)
        }
        this.arrow = arrow
        return arrow
    }

    /**
     * Changes visibility of the glass view and places it next to the hud.
     *
     * @param value     visibility value
     * @param index     1 places the glass above the hud, any other value below it
     */
    fun setGlassVisible(value: Boolean, index: Int = 2) {
        // Alpha is reset to 0 on every call; only showDarkGlass raises it again. Inserting at the
        // HUD's own index pushes the HUD up, so the glass lands below it.
        glassView.alpha = 0f
        val glassIndex: Int
        glassIndex = when (index) {
            1 -> children.indexOf(hud) + 1
            else -> children.indexOf(hud)
        }
        DisplayUtils.setChildVisibleAt(this, glassView, value, glassIndex)
        invalidate()
    }

    /**
     * Toggles displaying the dimmed glass view above the hud.
     */
    fun showGlass(value: Boolean) {
        // Level 1 puts the glass directly above the HUD.
        showDarkGlass(value, 1)
    }

    fun showDarkGlass(value: Boolean, level: Int) {
        setGlassVisible(value, level)
        glassView.alpha = 0.5f
        glassView.color = 0x000000
        invalidate()
    }

    /**
     * Animates the hud towards the given y.
     */
    protected fun animateHudY(y: Float) {
        // The first call creates a 250 ms slide tween and snaps the HUD to y. Later calls retarget
        // it, and a running tween is cancelled before it restarts toward the new target.
        if (landscapeY == y) return
        landscapeY = y
        var tween = yAnimation
        if (tween == null) {
            tween = SlideTweens.slideVertical(hud)
            tween.setDuration(250)
            yAnimation = tween
            hud.setY(y)
        }
        tween.setTarget(y)
        if (tween.isRunning()) {
            tween.cancel()
        }
        tween.start()
    }

    /**
     * Layout here only recomputes the conflict limit, since this screen's height may have changed.
     */
    override fun doLayout() {
        updateHudPosition()
    }


    fun hasText(): Boolean {
        return textCount != 0
    }

    val isRegular: Boolean
        get() = windowModel.mode == YoWindowApp.Mode.REGULAR

    private fun onWindowConfigChange(e: Any?) {
        invalidate()
    }

    internal fun onWindowModeChange(e: Any?) {
        invalidate()
    }

    /**
     * The window's safe insets changed: the HUD is laid out again around them.
     */
    fun onSafeInsetsChange(e: Any?) {
        invalidate()
    }

    /**
     * A double touch on the landscape shows or hides the HUD.
     */
    fun onDoubleTouch(e: Event) {
        // The current visibility is read on the main thread when the posted task runs, and the
        // swipe action gets its negation.
        App.mainThreadController().post {
            HudSwipeAction(hud, !UiOptions.Hud.isVisible).invoke()
        }
    }

    companion object {}

    init {
        // The location button (Button2) dispatches a press with no event.
        hudRefreshListener = object : EventListener<Event?> {
            override fun onEvent(e: Event?) {
                Threads.main().post(RefreshTaskHandler(this@HudScreen))
            }

        }
    }
}
