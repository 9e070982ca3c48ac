/*
 * Lays out and wires the tablet HUD screen. doInit builds the sub-controllers, the clock panel,
 * the time bar and a column of icon buttons. doLayout then stacks these from top to bottom,
 * carrying a running y from paddingY down through the clock, time bar, button row, TV buttons,
 * time indicator, badges and precipitation chance, and finally sizes the HUD to the lowest bottom
 * reached. doLayout also records start and target positions that applyAlpha interpolates to slide
 * the TV buttons and time indicator. doInit must run before doLayout or applyAlpha, because both
 * read tvButtons, which only doInit assigns.
 */
package app.hud

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.indicator.TemperatureIndicator
import app.landscape.stage.LandscapeStage
import app.ui.scheme.BaseLandscapeView
import app.weather.widget.WeatherInspector
import app.state.Devices
import layout.DebugLayout
import layout.HorizontalLayout
import app.locale.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.ui.Button2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.TextureSprite
import ui.scroll.DebugContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

class TabletScreenController2(view: BaseLandscapeView) : HudScreen(view) {

    /**
     * Column of icon buttons created in doInit. It is lateinit, so reading it before doInit
     * throws.
     */
    private lateinit var tvButtons: DisplayContainer

    /**
     * Holds 2.5% of the device width (x) and height (y), set in doInit. It is not the DPI scale:
     * doInit and doLayout read that into a local also named scale, which shadows this field, so
     * this.scale is written wherever the field is meant.
     */
    private val scale = PointF2(0f, 0f)

    /**
     * Edge insets in whole pixels, computed once in doInit from the DPI offset and the 2.5% screen
     * fractions.
     */
    private var paddingX = 0
    private var paddingY = 0

    /**
     * Slide endpoints that doLayout writes and applyAlpha reads: the X pair is for the TV buttons
     * and the Y pair is for the time indicator.
     */
    private var targetX = 0f
    private var startX = 0f
    private var targetY = 0f
    private var startY = 0f

    /**
     * Assigned only when DebugFlags.snoozeEnabled lets doInit create the snooze button, and stays
     * null otherwise.
     */
    var snoozeButton: Button2? = null
        private set
    /**
     * Created on the first doLayout and kept, so later layouts reuse the same instance; its press
     * runs forecastListener.
     */
    private var forecastButton: SetHomeButton? = null
    /**
     * Horizontal row holding the location button and the forecast button; while it is null,
     * doLayout still has to build the row.
     */
    private var snoozeButtonContainer: DebugContainer? = null
    private val mainController = MainController(this)
    private lateinit var contentContainer: DisplayContainer
    private val overlayController = HudOverlayController()
    private val settingsController = HudSettingsController()

    /**
     * Any options change schedules an invalidate through InvalidateTask instead of relaying out
     * inside the event callback.
     */
    private val visibilityListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            threadController.post(InvalidateTask(this@TabletScreenController2))
        }
    }

    // Button2 dispatches a press with no event.
    private val reloadListener: EventListener<Event?> = ReloadButtonListener(view)

    private val settingsListener: EventListener<Event?> = SettingsButtonListener(view)

    private val moreListener: EventListener<Event?> = MoreButtonListener(view)

    /**
     * Snooze work is posted to App.threadController, while the other button listeners post to
     * App.mainThreadController().
     */
    private val snoozeListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            App.threadController.post {
                mainController.getForecastPanel().snooze()
            }
        }
    }

    private val landscapeListener: EventListener<Event?> = LandscapeButtonListener(view)

    /**
     * The isDisposed check drops a press whose posted task runs after the screen has been
     * disposed.
     */
    private val forecastListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            App.mainThreadController().post {
                if (isDisposed) return@post
                val locationId = mainController.getLocationManager().getLocation().requireMainInfo().id
                mainController.getForecastPanel().showForecast(locationId)
            }
        }
    }

    /**
     * Undoes the registrations made by doInit and doLayout before the children are disposed. The
     * location button loses its listener before it is disposed and the field is cleared. The
     * chance view's sizeChanged listener added in doInit is removed.
     */
    override fun doBeforeChildrenDispose() {
        locationButton?.let {
            it.onPress.removeListener(hudRefreshListener)
            it.dispose()
            locationButton = null
        }

        forecastButton?.onPress?.removeListener(forecastListener)

        forecastPanelController.dispose2()
        timeBarController.dispose()
        timeIndicatorController.dispose()
        inspectorFolderController.dispose()
        liveButtonController.dispose()
        precipitationChanceController.chanceView.sizeChanged.removeListener(invalidateListener)
        precipitationChanceController.removeListener()
        // The options listener is removed through the same App.threadController.post route that
        // doInit used to add it.
        App.threadController.post {
            YoModel.options.onChange.removeListener(visibilityListener)
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * hudVisible is read once per pass, so a change to UiOptions.Hud.isVisible takes effect on the
     * next layout, which visibilityListener requests.
     */
    override fun doLayout() {
        super.doLayout()
        val stage = checkNotNull(stage)
        val isRtl = Localizer.isRtl
        val scale = stage.uiManager.dpiScale
        val hudVisible = UiOptions.Hud.isVisible
        val w: Float
        val h: Float
        w = this.width
        h = this.height
        // Layout is skipped while the screen has zero width or height, so nothing is positioned
        // and the HUD keeps its previous size.
        if (w == 0f || h == 0f) {
            Log2.log("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h)
            return
        }
        var y = this.paddingY.toFloat()

        val clockView = forecastPanelController.getOrCreateView()
        clockView.isVisible = true
        clockView.autoSize = false
        // Fixed height of 80 dp, floored; at dpiScale 1.5 the clock is 120 px tall.
        clockView.setHeight(floor(80 * scale.toDouble()).toInt().toFloat())
        val leftX = this.paddingX.toFloat()
        clockView.setWidth(w - this.paddingX * 2)
        // Bottom padding is floor(24*4.75*s + 10*s); at s = 2 that is floor(228 + 20) = 248.
        clockView.setBottomPadding((floor(24 * 4.75f * scale + 10 * scale)).toFloat())
        clockView.validate()
        clockView.setX(this.paddingX.toFloat())
        clockView.setY(floor(y))
        y += clockView.getHeight()

        val timeBar = timeBarController.timeBar
        timeBar.isVisible = true
        val timeBarMargin = 20 * scale
        // The bar spans the padded width, while its inner margin adds 20 dp on top of paddingX.
        // timeBarMargin is reused further down to offset the overlay panels.
        timeBarController.timeBar.marginX = this.paddingX + timeBarMargin
        timeBar.setWidth(w - this.paddingX * 2)
        timeBar.validate()
        timeBar.setX(this.paddingX.toFloat())
        timeBar.setY(floor(y))
        y += timeBar.getHeight()
        // Bottom of the clock and time bar block. The button row, the landscape offset and the
        // panels are all positioned relative to it.
        val hudContentBottom: Float = y

        hud.setContentBottom(hudContentBottom)

        var landscapeY: Float
        // With the HUD hidden, the landscape moves up by the content height plus half a dp. For
        // example, hudContentBottom 300 at scale 2 gives floor(-301) = -301.
        if (!hudVisible) {
            landscapeY = floor(-hudContentBottom - 0.5 * scale.toDouble()).toFloat()
            if (DebugFlags.extraOffset) {
                landscapeY -= 400 * scale
            }
        } else {
            landscapeY = 0f
        }
        landscapeNest.setY(landscapeY)
        val timeBarSheet = inspectorFolderController.folder
        // The folder is inserted only while it has no parent, at the time bar container's index,
        // so it comes before that container in the HUD's child list.
        if (timeBarSheet.parent == null) {
            val index: Int = hud.children.indexOf(timeBarContainer)
            DisplayUtils.addChildAt(hud, timeBarSheet, true, index)
        }
        var timeBarSheetVisible = hudVisible
        timeBarSheet.isVisible = true
        // Net effect: the inspector is shown only when the HUD is visible and
        // UiOptions.Hud.inspector.isVisible is false.
        if (timeBarSheetVisible && UiOptions.Hud.inspector.isVisible) {
            timeBarSheetVisible = false
        }
        inspectorFolderController.getSheet().setInspectorVisible(timeBarSheetVisible)
        timeBarSheet.setWidth(w)
        timeBarSheet.setMargin(this.paddingX)
        timeBarSheet.validate()
        timeBarSheet.setX(0f)
        timeBarSheet.setY(hudTopOffset + hudContentBottom)
        val buttonX = leftX
        // Top of the button row, which is hudContentBottom plus one top offset, floored.
        val buttonHeight = floor(hudContentBottom.toDouble() + hudTopOffset).toFloat()
        val snoozeButtonHeight = 53 * scale
        // Runs on the first layout only. It builds the row and the location button, which is
        // capped at 225 dp wide and is not interactive when stageMode is 2.
        if (snoozeButtonContainer == null) {
            val container = DebugContainer(HorizontalLayout().apply { setGap(bottomOffset) })
            hud.addChild(container)
            val locationButton = LocationButton(view)
            locationButton.setHeight(snoozeButtonHeight)
            locationButton.setInteractive(view.stageMode != 2)
            locationButton.setMaxWidth(225 * scale)
            locationButton.onPress.addListener(hudRefreshListener)
            container.addChild(locationButton)
            this.locationButton = locationButton
            snoozeButtonContainer = container
        }

        val snoozeButtonPanel = checkNotNull(snoozeButtonContainer)
        // The forecast button is added after the location button, so it follows it in the
        // horizontal row; apply() runs once, right after the addition.
        if (forecastButton == null) {
            val setHomeButton = SetHomeButton(view)
            setHomeButton.setHeight(snoozeButtonHeight)
            setHomeButton.setPadding(16 * scale)
            setHomeButton.onPress.addListener(forecastListener)
            forecastButton = setHomeButton
            snoozeButtonPanel.addChild(setHomeButton)
            snoozeButtonPanel.apply()
        }
        snoozeButtonPanel.setVisible(true)
        snoozeButtonPanel.validate()
        snoozeButtonPanel.setX(floor(buttonX))
        snoozeButtonPanel.setY(buttonHeight)
        // The next element starts below the button row plus one more top offset.
        y = floor((buttonHeight + snoozeButtonPanel.getHeight() + hudTopOffset).toDouble()).toFloat()

        this.targetX = this.paddingX.toFloat()
        val tv = this.tvButtons as DebugContainer
        tv.validate()
        // While the HUD is hidden the TV buttons sit just off the left edge
        this.startX = -DisplayUtils.getWidthOf(tv)
        tv.setX(floor(if (hudVisible) this.targetX else this.startX))
        val buttonY = y
        tv.setY(buttonY)
        this.startY = buttonY
        // targetY is the slot below the TV buttons and startY is their top. With the HUD hidden,
        // the time indicator therefore moves up into the space that the off-screen buttons leave.
        this.targetY = floor((tv.getY() + tv.getHeight()).toDouble() + this.hudTopOffset).toFloat()
        if (hudVisible) {
            y = this.targetY
        }

        val timeIndicator = timeIndicatorController.indicator
        timeIndicator.isVisible = true
        timeIndicator.validate()
        timeIndicator.setX(floor(leftX))
        timeIndicator.setY(floor(y))
        // hudBottomY tracks the lowest bottom so far and grows later if the badges or the chance
        // view reach further down.
        var hudBottomY = DisplayUtils.getHeightOf(timeIndicator) + y
        // badgeY is kept as an Int, so each addition truncates its fractional part.
        var badgeY = (hudTopOffset + hudBottomY).toInt()

        val badgeButton = liveButtonController.button
        val badgeContainer = liveButtonController.container
        if (badgeContainer.parent == null) {
            hud.addChild(badgeContainer)
        }
        badgeContainer.validate()
        // In RTL the badges are right-aligned, inset by bottomOffset from the right edge.
        liveButtonController.setVisibleX((if (isRtl) width - badgeContainer.getWidth() - bottomOffset else leftX).toInt())
        // Off-screen by 4 dp on the side the badges align to. For the visible RTL position, width
        // 1920, container 200 and bottomOffset 16 give x = 1704.
        liveButtonController.setHiddenX((if (isRtl) width + 4 * scale else -badgeButton.getWidth() - 4 * scale).toInt())
        liveButtonController.updatePosition()

        badgeContainer.setY(badgeY.toFloat())

        badgeY += floor((badgeContainer.getHeight() + hudTopOffset).toDouble()).toInt()
        val chanceY = badgeY.toFloat()
        val badgeBottom = chanceY
        if (badgeBottom > hudBottomY) {
            hudBottomY = badgeBottom
        }

        val chanceView = precipitationChanceController.chanceView
        // The chance view is placed only while it is visible; it then takes the row below the
        // badges and pushes badgeY, and possibly hudBottomY, further down.
        if (chanceView.isVisible) {
            if (chanceView.parent == null) {
                this.hud.addChild(chanceView)
            }
            chanceView.validate()
            chanceView.x = (if (isRtl) floor((width - chanceView.getWidth() - bottomOffset).toDouble()) else floor(leftX.toDouble())).toFloat()
            chanceView.y = chanceY
            badgeY = (chanceY + chanceView.getHeight() + hudTopOffset).toInt()
            val chanceBottom = badgeY.toFloat()
            if (chanceBottom > hudBottomY) hudBottomY = chanceBottom
        }

        // The overlay and settings panels start 20 dp below the time bar block, independent of the
        // running y used for the controls.
        val panelY = hudContentBottom + timeBarMargin

        val sheet = overlayController.getDisplayObject()
        if (sheet.parent == null) {
            hud.addChild(sheet)
        }
        overlayController.setOffsetY(panelY)

        val settingsPanel = settingsController.getSettingsRow()
        if (settingsPanel != null && settingsPanel.isVisible) {
            settingsPanel.x = 0f
            settingsPanel.y = panelY
            settingsPanel.height
        }
        // The HUD's height is the lowest bottom reached, not the full screen height.
        hud.setSize(w, hudBottomY)
        val isNanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = this.nanoMonitor
        // The nano monitor is added the first time it is enabled and only toggled afterwards. It
        // sits below the last badge row or at mid-height, whichever is lower: badgeY 400, offset
        // 16 and h 1080 give max(416, 540) = 540.
        if (isNanoMonitorVisible && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.isVisible = isNanoMonitorVisible
        if (isNanoMonitorVisible) {
            nanoMonitor.validate()
            nanoMonitor.y = max(badgeY + hudTopOffset, h / 2)
        }
        val pelsaLixEntryPointView = this.eventBox
        // Added and started only while it has no parent, so later layouts just reposition it.
        if (pelsaLixEntryPointView.parent == null) {
            addChild(pelsaLixEntryPointView)
            eventBox.start()
        }
        pelsaLixEntryPointView.isVisible = true
        pelsaLixEntryPointView.validate()
        pelsaLixEntryPointView.x = paddingX.toFloat()
        // Bottom-aligned with a gap of this.scale.y, which is 2.5% of the device height (27 px on
        // a 1080 px tall screen).
        pelsaLixEntryPointView.y = 0 + height - 0f - pelsaLixEntryPointView.height - this.scale.y
        val landscapeContainer = landscapeController.getLandscapeContainer()

        landscapeContainer.context.setScale(100 * scale)
        // The container's height is the screen height minus one, truncated to whole pixels.
        landscapeContainer.setSize(w, (height - 1).toInt().toFloat())
    }

    /**
     * Linear interpolation by alpha: 0 puts the TV buttons at startX and the indicator at startY,
     * and 1 puts them at the targets. For example, startX -60, targetX 48 and alpha 0.5 give x =
     * -6.
     */
    override fun applyAlpha(alpha: Float) {
        super.applyAlpha(alpha)
        tvButtons.x = startX + (targetX - startX) * alpha
        val timeIndicator = timeIndicatorController.indicator
        timeIndicator.y = startY + (targetY - startY) * alpha
    }

    /**
     * Builds the controllers and views once; the paddings, offsets and tvButtons set here are
     * needed by doLayout and applyAlpha.
     */
    override fun doInit() {
        val stage = requireStage()
        hud.setLayoutEnabled(true)
        val scale = stage.uiManager.dpiScale

        this.scale.x = Devices.width * 0.025f
        this.scale.y = Devices.height * 0.025f

        // offset is 8 dp and serves as both the gap between elements and the HUD top offset. With
        // dpiScale 2 on a 1920x1080 screen, paddingX = max(16, 48) = 48 and paddingY = max(16, 27)
        // = 27.
        val offset = 8 * scale
        bottomOffset = offset
        hudTopOffset = offset

        // Padding is never smaller than 2.5% of the screen size
        paddingX = offset.coerceAtLeast(this.scale.x).toInt()
        paddingY = hudTopOffset.coerceAtLeast(this.scale.y).toInt()

        timeBarController = TimeBarController(view)

        timeBarContainer = TimeBarContainer(this)

        val momentModel = view.locationHolder.momentModel
        val momentPanel = WeatherInspector(momentModel)
        momentPanel.setInteractive(true)
        val temperatureIndicator = TemperatureIndicator(momentModel)

        val flowController = InfoFlowController(this)
        infoFlowController = flowController

        this.inspectorFolderController = InspectorFolderController(this, momentPanel, temperatureIndicator)

        this.liveButtonController = LiveButtonController(this)
        this.precipitationChanceController = PrecipitationChance(this)
        timeIndicatorController = TimeIndicatorController(this)
        // Paired with the removal in doBeforeChildrenDispose; size changes of the chance view are
        // reported to invalidateListener.
        this.precipitationChanceController.chanceView.sizeChanged.addListener(invalidateListener)

        contentContainer = DisplayContainer()
        hud.addChild(timeBarContainer)
        hud.addChild(timeBarController.timeBar)

        val momentPanelController = MomentPanelController(view)
        forecastPanelController = momentPanelController
        hud.addChild(forecastPanelController.getOrCreateView())
        // This local view shadows the screen's view property, so view.stage below is the panel
        // view's stage, while this.view still refers to the screen's view.
        val view = forecastPanelController.getOrCreateView()

        view.setForecastTarget(timeBarController.timeBar)
        view.setTimeVisible(true)
        view.spacing = (10 * scale).toInt()
        view.margin = 0
        view.setCompact(false)

        val layout = DebugLayout()
        layout.setGap(offset)
        tvButtons = DebugContainer(layout)
        hud.addChild(tvButtons)

        val atlas = view.stage.getAtlas()

        // Each TV button follows the same steps: init, an icon from the atlas, a color name,
        // adding to the column, hiding when stageMode is 2, then attaching its listener. Hidden
        // buttons stay in the column.
        val button1 = Button2()
        button1.name = "tv-button"
        button1.init()
        val icon = TextureSprite(atlas.getRegion("landscape"))
        icon.color = 16777215
        button1.setIcon(icon)
        button1.setColorName("color")
        tvButtons.addChild(button1)
        if (this.view.stageMode == 2) {
            button1.isVisible = false
        }
        button1.onPress.addListener(landscapeListener)

        val button2 = Button2()
        button2.name = "tv-button"
        button2.init()
        val icon2 = TextureSprite(atlas.getRegion("reload"))
        button2.setIcon(icon2)
        button2.setColorName("color")
        tvButtons.addChild(button2)
        if (this.view.stageMode == 2) {
            button2.isVisible = false
        }
        button2.onPress.addListener(reloadListener)

        val button3 = Button2()
        button3.name = "tv-button"
        button3.init()
        val icon4 = TextureSprite(atlas.getRegion("tv-settings"))
        button3.setIcon(icon4)
        button3.setColorName("color")
        tvButtons.addChild(button3)
        if (this.view.stageMode == 2) {
            button3.isVisible = false
        }
        button3.onPress.addListener(settingsListener)

        // The snooze and overflow buttons exist only when DebugFlags.snoozeEnabled is set;
        // otherwise snoozeButton stays null.
        if (DebugFlags.snoozeEnabled) {
            val button4 = Button2()
            button4.name = "tv-button"
            button4.init()
            var icon6 = TextureSprite(atlas.getRegion("ic_snooze"))
            button4.setIcon(icon6)
            button4.setColorName("color")
            tvButtons.addChild(button4)
            if (this.view.stageMode == 2) {
                button4.isVisible = false
            }
            button4.onPress.addListener(snoozeListener)
            snoozeButton = button4

            val button5 = Button2()
            button5.name = "tv-button"
            button5.init()
            icon6 = TextureSprite(atlas.getRegion("ic_more_vert_white_24dp"))
            button5.setIcon(icon6)
            button5.setColorName("color")
            tvButtons.addChild(button5)
            if (this.view.stageMode == 2) {
                button5.isVisible = false
            }
            button5.onPress.addListener(moreListener)
        }

        hud.addChild(timeIndicatorController.indicator)

        val hudVisible = UiOptions.Hud.isVisible
        val hudLayer = !hudVisible
        // Layer index is 1 when the HUD starts hidden and 0 when it is visible; it is set only
        // here.
        hud.getLayers().setIndex(if (hudLayer) 1 else 0)

        // Registration goes through a post, so options changes that happen before the posted task
        // runs do not trigger an invalidate.
        App.threadController.post {
            YoModel.options.onChange.addListener(visibilityListener)
        }
    }

    private class ReloadButtonListener(private val view: BaseLandscapeView) : EventListener<Event?> {

        override fun onEvent(e: Event?) {
            App.mainThreadController().post {
                view.loadWeather()
            }
        }
    }

    private class MoreButtonListener(private val view: BaseLandscapeView) : EventListener<Event?> {

        override fun onEvent(e: Event?) {
            App.mainThreadController().post {
                view.settings.openMore()
            }
        }
    }

    private class SettingsButtonListener(private val view: BaseLandscapeView) : EventListener<Event?> {

        override fun onEvent(e: Event?) {
            App.mainThreadController().post {
                view.settings.showSettings()
            }
        }
    }

    private class LandscapeButtonListener(private val view: BaseLandscapeView) : EventListener<Event?> {

        override fun onEvent(e: Event?) {
            // The location id is read and null-checked at press time, before posting, so a missing
            // id throws in the listener rather than inside the posted task.
            val locationId = checkNotNull(view.locationHolder.getLocation().id)
            App.mainThreadController().post {
                view.settings.organizeLandscapes(locationId, HashMap<String, Any>(), null)
            }
        }
    }

    /**
     * Posted by visibilityListener, so invalidate runs from the thread controller's queue instead
     * of inside the options change event.
     */
    private class InvalidateTask(private val controller: TabletScreenController2) : Task2 {
        override fun run() {
            controller.invalidate()
        }
    }
}
