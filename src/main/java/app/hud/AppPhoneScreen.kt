/*
 * Lays out a phone-style heads-up display over a landscape view. doInit creates the header,
 * panels, indicators, buttons and containers and attaches them under hud and secondaryBar.
 * doLayout then stacks them top to bottom, using running y values for a main column and a side
 * column, and a maxBottom that finally sizes the hud. An options listener recomputes the tutorial
 * flag, which gates whether hud controls are enabled, and posts an invalidate task. Options
 * subscriptions are added and removed on the main thread controller, while layout follow-ups run
 * on the screen's own thread controller.
 */
package app.hud

import app.state.Devices
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.header.HeaderView
import app.indicator.TemperatureIndicator
import app.landscape.stage.LandscapeStage
import app.snooze.SnoozePanel
import app.ui.Button2
import app.ui.scheme.BaseLandscapeView
import app.weather.widget.WeatherInspector
import ui.scroll.DebugContainer
import kotlin.math.floor
import kotlin.math.max
import layout.DebugLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

/**
 * doLayout reads controllers and views that doInit assigns, so doInit has to run before any layout
 * pass.
 */
class AppPhoneScreen(view: BaseLandscapeView) : HudScreen(view) {
    /**
     * Created lazily by doLayout the first time the stage is landscape, then only shown or hidden;
     * set back to null on dispose after its listener is removed.
     */
    private var moreButton: Button2? = null


    /**
     * Starts true, so controls stay enabled until updateTutorialState first runs in the
     * main-thread post made by doInit.
     */
    private var tutorialDone: Boolean = true

    /**
     * Ignores events once the screen is disposed. Otherwise it refreshes tutorialDone, which
     * asserts the main thread, and queues an invalidate on the screen's thread so the new state is
     * laid out.
     */
    private val optionsChangeListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (this@AppPhoneScreen.isDisposed()) return
            this@AppPhoneScreen.updateTutorialState()
            getThreadController().post(AppPhoneScreenInvalidateTask(this@AppPhoneScreen))
        }
    }

    /**
     * A press only queues a main-thread task; opening the settings menu happens in
     * AppPhoneScreenHudTask.
     */
    private val moreButtonListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            App.mainThreadController().post(AppPhoneScreenHudTask(this@AppPhoneScreen))
        }
    }

    /**
     * Runs on the main thread, where the options are read, then applies the result on the screen's
     * thread. Any one of the four flags counts as done; for example, a developer build with the
     * tutorial incomplete still enables controls when isRegular holds.
     */
    private fun updateTutorialState() {
        App.mainThreadController().checkThread()
        tutorialDone =
            GeneralOptions.isTutorialComplete || DebugFlags.isDeveloper || DebugFlags.isScreenshotMode || DebugFlags.isVideoMode
        // The disposal check is repeated inside the post because the screen can be disposed
        // between posting and running.
        getThreadController().post { if (isDisposed()) return@post
            updateLayoutEnabled()
        }
    }

    /**
     * Controls are enabled only when both conditions hold; this is called after each tutorial
     * update and at the start of every doLayout.
     */
    private fun updateLayoutEnabled() {
        hud.setControlsEnabled(tutorialDone && isRegular)
    }

    /**
     * Cleanup runs only if doInit ran, because the controllers exist only after it. The options
     * listener is removed via a main-thread post, the same thread that added it. locationButton
     * and moreButton are nullable because layout creates them only in some modes.
     */
    override fun doBeforeChildrenDispose() {
        if (initialized) {
            header.dispose()
            forecastPanelController.dispose2()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            precipitationChanceController.chanceView.sizeChanged.remove(invalidateListener)
            precipitationChanceController.removeListener()
            restoreLandscapeViewButtonController.dispose()
            actionsContainer.sizeChanged.remove(invalidateListener)
            reportWeatherButton.dispose()
            radarButton.dispose()
            landscapeButton.dispose()
            locationButton?.let {
                // The refresh listener was added only if the button was interactive at creation
                // (displayMode 0), so its presence is checked before removal.
                if (it.onPress.hasListener(hudRefreshListener)) it.onPress.remove(hudRefreshListener)
                it.dispose()
            }
            App.mainThreadController().post {
                YoModel.options.onChange.remove(optionsChangeListener)
            }
            moreButton?.let {
                it.onPress.remove(moreButtonListener)
                moreButton = null
            }
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Each visible element is sized and validated before being positioned, and its height then
     * advances y, bottomYInt or locButtonBottomY. Larger bottoms raise maxBottom, which becomes
     * the hud height and, in portrait, the top of the info flow panel.
     */
    override fun doLayout() {
        super.doLayout()
        updateLayoutEnabled()
        val isWindows = Devices.isDesktop
        val stage = checkNotNull(view.stage)
        val model = view.locationHolder
        val hudVisible =  UiOptions.Hud.isVisible
        val uiSkin = stage.uiManager
        val uiScale = uiSkin.dpiScale
        val screenWidth = getWidth()
        val screenHeight = getHeight()
        // A NaN or zero size aborts the pass after a warning, leaving earlier positions in place.
        if (screenWidth.isNaN() || screenHeight.isNaN() || screenWidth == 0f || screenHeight == 0f) {
            Log2.warn("AppPhoneScreen.doLayout(), width=" + screenWidth + ", height=" + screenHeight)
            return
        }
        val topDy = view.insets.topHeight

        val gray = glassView
        // The glass view is resized only while it is attached.
        if (gray.parent != null) {
            gray.setSize(getWidth(), getHeight())
        }
        val topBar = topBar
        // The top bar appears only in landscape with a nonzero top inset; y then starts below it.
        // In portrait the header covers the inset itself through offsetY.
        val showTopBar = stage.isLandscape() && topDy != 0f
        DisplayUtils.addOrRemoveChild(hud, topBar, showTopBar)
        var y = 0f
        if (showTopBar) {
            topBar.setX(0f)
            topBar.setY(0f)
            topBar.setSize(getWidth(), topDy)
            y = topDy
        }
        val header = header
        header.offsetY = topDy
        // Header height is the inset plus 56 scaled units, floored; for example, topDy 24 and
        // uiScale 2 give floor(24 + 112) = 136.
        val showHeader = !stage.isLandscape() && displayMode != 2
        header.setVisible(showHeader)
        if (showHeader) {
            header.setX(0f)
            header.setY(floor(y.toDouble()).toFloat())
            header.setSize(screenWidth, floor(topDy + 56.0 * uiScale).toFloat())
            y += header.getHeight()
        }
        // Width is set before validate so the panel's height is computed for the screen width
        // before y advances by it.
        val showForecastPanel = displayMode != 2
        val forecastPanel = forecastPanelController.getOrCreateView()
        forecastPanel.setVisible(showForecastPanel)
        if (showForecastPanel) {
            forecastPanel.setEnabled(isRegular)
            forecastPanelController.forecastView.setPortrait(!stage.isLandscape())
            forecastPanel.setWidth(screenWidth)
            forecastPanel.validate()
            forecastPanel.setX(0f)
            forecastPanel.setY(floor(y.toDouble()).toFloat())
            y += forecastPanel.getHeight()
        }
        val showTimeBar =
            !stage.isLandscape() && displayMode != 2

        val timeBar = timeBarController.timeBar
        timeBar.setVisible(showTimeBar)
        if (showTimeBar) {
            timeBar.setEnabled(isRegular)
            timeBar.setWidth(screenWidth)
            timeBar.validate()
            timeBar.setX(0f)
            timeBar.setY(floor(y.toDouble()).toFloat())
            y += timeBar.getHeight()
        }
        // In displayMode 2 the lower area starts at height minus width, leaving a region as tall
        // as the screen is wide; for example, 400x800 gives 400. Otherwise it starts at the
        // running y.
        var bottomY: Float = if (displayMode == 2) screenHeight - screenWidth else y
        val bottomYStart = bottomY.toInt()
        // bottomYInt and locButtonBottomY track the next free y of the two side columns
        var bottomYInt = (hudTopOffset + bottomY).toInt()
        val infoButton = inspectorFolderController.infoButton
        // The info button is attached once, into secondaryBar at the index timeBarContainer holds
        // in hud's children.
        if (infoButton.parent == null) {
            val index = hud.children.indexOf(timeBarContainer)
            DisplayUtils.addOrRemoveChild(secondaryBar, infoButton, true, index)
        }

        if (wasResized) infoButton.invalidate()
        infoButton.setVisible(true)
        infoButton.setEnabled(isRegular)
        // Tapping works only when the hud is hidden or the stage is portrait, the mode is not 2,
        // and the button is enabled.
        infoButton.setInteractive(
            (!hudVisible || !stage.isLandscape())
                    && displayMode != 2
                    && infoButton.isEnabled()
        )
        infoButton.content.setFoldable(displayMode != 2)
        infoButton.content.apply()
        // The temperature indicator expands only in portrait with the hud visible and displayMode
        // 0.
        val showTemperatureIndicator =
            !stage.isLandscape() && hudVisible && displayMode == 0
        val temperatureIndicator = inspectorFolderController.temperatureIndicator
        temperatureIndicator.expanded = showTemperatureIndicator
        temperatureIndicator.validate()
        infoButton.setWidth(screenWidth)
        infoButton.setMargin(bottomOffset.toInt())
        infoButton.validate()
        infoButton.setX(0f)
        infoButton.setY(hudTopOffset + bottomY)

        val infoButtonBottom = infoButton.getY() + infoButton.getHeight()
        // With the full view selected, both column trackers jump below the info button.
        if (infoButton.isFullViewSelected) {
            bottomYInt = (hudTopOffset + infoButtonBottom).toInt()
            bottomY = infoButtonBottom
        }

        // The extra-offset debug flag pushes the hint down by 150 scaled units in portrait or 120
        // in landscape; for example, 300 + 150 * 2 = 600 at uiScale 2. The inset is subtracted
        // before the value goes to the hud.
        val statusHint = if (DebugFlags.isExtraTopOffset) bottomYStart + ((if (!stage.isLandscape()) 150 else 120) * uiScale).toInt()
        else bottomYStart
        hud.setTopOffset(statusHint - topDy)
        var timeIndicatorBottom = infoButtonBottom.toInt()
        var maxBottom = timeIndicatorBottom.toFloat()
        var locButtonBottomY: Int
        // On desktop there are two columns. locButtonBottomY keeps the start for the left column,
        // and bottomYInt becomes the lower of the start and the info button bottom. Elsewhere, one
        // column starts below the info button.
        if (isWindows) {
            val maxY = max(bottomYInt, (infoButtonBottom + hudTopOffset).toInt())
            locButtonBottomY = bottomYInt
            bottomYInt = maxY
        } else {
            locButtonBottomY = (infoButtonBottom + hudTopOffset).toInt()
        }

        // True when displayMode is 2 or the stage is landscape. The button is created once, and
        // its interactivity and refresh listener are fixed at creation.
        val showLocationButton = !(displayMode != 2 && !stage.isLandscape())
        if (showLocationButton && locationButton == null) {
            val locBtn = LocationButton(view)
            locBtn.setIconSize(20f * uiScale)
            locBtn.setHeight(32f * uiScale)
            locBtn.setInteractive(displayMode == 0)
            if (locBtn.isInteractive()) locBtn.onPress.add(hudRefreshListener)
            secondaryBar.addChild(locBtn)
            locationButton = locBtn
        }

        val locButtonY = (if (isWindows) locButtonBottomY else bottomYInt).toFloat()
        locationButton?.let { hs ->
            hs.setVisible(showLocationButton)
            if (showLocationButton) {
                hs.setEnabled(isRegular)
                val button = checkNotNull(locationButton)
                button.ensureLabel().setStyle(checkNotNull(uiSkin.skinStyles).smallFontStyle)
                hs.validate()
                hs.setX(floor(bottomOffset.toDouble()).toFloat())
                hs.setY(locButtonY)
                button.setAnchorY(locButtonY)
                val hudStateBottom = locButtonY + (hs.getHeight() + hudTopOffset)
                // The location button's bottom advances the left column on desktop and the single
                // column elsewhere.
                if (isWindows) locButtonBottomY = hudStateBottom.toInt() else bottomYInt = hudStateBottom.toInt()
                hs.apply()
            }
        }

        val timeIndicator = timeIndicatorController.indicator
        timeIndicator.setVisible(true)
        timeIndicator.setEnabled(isRegular)
        timeIndicator.validate()
        var timeIndicatorX = bottomOffset
        val timeIndicatorY: Float
        // Unless the full view is selected, the indicator sits at the current column bottom and
        // can raise maxBottom. With the full view it goes just below the header, forecast panel
        // and time bar.
        if (!infoButton.isFullViewSelected) {
            timeIndicatorY = (if (isWindows) locButtonBottomY else bottomYInt).toFloat()
            timeIndicatorBottom = (timeIndicator.getHeight() + timeIndicatorY).toInt()
            if (timeIndicatorBottom.toFloat() > maxBottom) {
                maxBottom = timeIndicatorBottom.toFloat()
            }
        } else {
            timeIndicatorY = hudTopOffset + y
        }
        // With the hud visible and the full view selected, the indicator is pushed off the left
        // edge by its width plus 30 scaled units; for example, width 100 at uiScale 2 gives x =
        // -160. Otherwise its bottom advances the column. After the full-view branch,
        // timeIndicatorBottom still holds the info button bottom.
        if (hudVisible && infoButton.isFullViewSelected) {
            timeIndicatorX = -timeIndicator.getWidth() - 30 * uiScale
        } else if (isWindows) {
            locButtonBottomY = max(locButtonBottomY, (timeIndicatorBottom + hudTopOffset).toInt())
        } else {
            bottomYInt = (timeIndicatorBottom + hudTopOffset).toInt()
        }
        timeIndicator.setX(timeIndicatorX.toInt().toFloat())
        timeIndicator.setY(timeIndicatorY.toInt().toFloat())

        val precipitationChanceSwitch = refreshSwitchController.view
        if (precipitationChanceSwitch.parent == null) {
            secondaryBar.addChild(precipitationChanceSwitch)
        }
        val centerX = screenWidth / 2f
        // The refresh switch takes the horizontal centre and the lower-area start as its input.
        refreshSwitchController.setInput(centerX, bottomY)

        // The note appears only in displayMode 2 when the moment is not live. It is created once,
        // placed hudTopOffset below maxBottom, and extends maxBottom.
        val showNote = displayMode == 2 && !model.momentModel.moment.isLive()
        if (showNote && notePanel == null) {
            val notePanel = ForecastButton()
            secondaryBar.addChild(notePanel)
            this.notePanel = notePanel
        }

        val notePane = notePanel
        notePane?.let {
            it.setVisible(showNote)
            if (showNote) {
                val x2 = bottomOffset
                val y2 = floor(maxBottom.toDouble() + hudTopOffset).toFloat()
                it.validate()
                it.setX(floor(x2.toDouble()).toFloat())
                it.setY(y2)
                maxBottom = y2 + it.getHeight()
                it.apply()
            }
        }

        val liveButtonContainer = liveButtonController.container
        val liveButton = liveButtonController.button
        if (liveButtonContainer.parent == null) {
            secondaryBar.addChild(liveButtonContainer)
        }
        liveButtonContainer.validate()
        // The visible x is the right edge on desktop and the left edge elsewhere; the hidden x is
        // 3 scaled units past that edge. For example, width 400, button 50, offset 8 and uiScale 2
        // on desktop give 342 and 406.
        liveButtonController.setVisibleX(if (isWindows) (getWidth() - liveButton.getWidth() - bottomOffset).toInt() else bottomOffset.toInt())
        liveButtonController.setHiddenX((if (isWindows) getWidth() + 3 * uiScale else -liveButton.getWidth() - 3 * uiScale).toInt())
        liveButtonController.updatePosition()
        // The live button sits at the main-column bottom but does not advance it; only maxBottom
        // may grow.
        val liveButtonY = bottomYInt.toFloat()
        liveButtonContainer.setY(liveButtonY.toInt().toFloat())
        val liveButtonBottom = (liveButtonContainer.getHeight() + liveButtonY + hudTopOffset).toInt().toFloat()
        if (liveButtonBottom > maxBottom) {
            maxBottom = liveButtonBottom
        }

        actionsContainer.setEnabled(isRegular)

        // Action buttons are attached once. The report and radar buttons are attached only if
        // visible when layout runs.
        if (DebugFlags.isDeveloper) {
            val debugActionButton = debugActionButton
            if (debugActionButton.parent == null) {
                actionsContainer.addChild(debugActionButton)
            }
        }
        val landscapeButton = landscapeButton
        if (landscapeButton.parent == null) {
            actionsContainer.addChild(landscapeButton)
        }

        val button = reportWeatherButton
        if (button.isVisible() && button.parent == null) {
            actionsContainer.addChild(button)
        }

        val radarButton = radarButton
        if (radarButton.isVisible() && radarButton.parent == null) {
            actionsContainer.addChild(radarButton)
        }

        // The more button exists only after a landscape pass; in portrait it is hidden, not
        // removed.
        val layoutMoreButton = stage.isLandscape()

        var moreButton = moreButton
        if (layoutMoreButton && moreButton == null) {
            moreButton = Button2()
            val atlas = stage.getAtlas()
            moreButton.onPress.add(moreButtonListener)
            actionsContainer.addChild(moreButton)
            moreButton.setIcon(TextureSprite(atlas.getRegion("ic_more_vert_white_24dp")))
            val padding = 4 * uiScale
            moreButton.setPadding(padding)
            this.moreButton = moreButton
        }
        if (moreButton != null) {
            moreButton.setVisible(layoutMoreButton)
        }

        // The actions row needs children, displayMode 0, a stageMode other than 2 and a visible
        // hud. It sits left on desktop, right elsewhere, and advances locButtonBottomY.
        val layoutActionsContainer = actionsContainer.children.isEmpty() == false
                && displayMode == 0
                && view.stageMode != 2
                && hud.isHudVisible()

        actionsContainer.setVisible(layoutActionsContainer)
        if (layoutActionsContainer) {
            actionsContainer.validate()
            actionsContainer.setX(if (isWindows) bottomOffset else getWidth() - actionsContainer.getWidth() - bottomOffset)
            val actionsY = locButtonBottomY.toFloat()
            actionsContainer.setY(actionsY)
            locButtonBottomY = (actionsY + actionsContainer.getHeight() + hudTopOffset).toInt()
            if (locButtonBottomY.toFloat() > maxBottom) {
                maxBottom = locButtonBottomY.toFloat()
            }
        }

        // The debug panel spans the full width below the side column and advances it.
        val debugButton = debugPanelController.getPanel()
        if (debugButton != null && debugButton.isVisible()) {
            debugButton.setX(0f)
            debugButton.setY(locButtonBottomY.toFloat())
            debugButton.setWidth(getWidth())
            locButtonBottomY += (debugButton.getHeight() + hudTopOffset).toInt()
            if (locButtonBottomY.toFloat() > maxBottom) {
                maxBottom = locButtonBottomY.toFloat()
            }
        }
        val precipitationPanel = precipitationChanceController.chanceView

        // The precipitation panel is attached on first visible layout, placed left on desktop and
        // right elsewhere, and advances the side column.
        if (precipitationPanel.isVisible()) {
            precipitationPanel.setEnabled(isRegular)
            if (precipitationPanel.parent == null) {
                secondaryBar.addChild(precipitationPanel)
            }
            precipitationPanel.validate()
            precipitationPanel.setX(if (isWindows) bottomOffset.toInt().toFloat() else (getWidth() - precipitationPanel.getWidth() - bottomOffset).toInt().toFloat())
            val precipitationY = locButtonBottomY.toFloat()
            precipitationPanel.setY(precipitationY)
            locButtonBottomY = (precipitationY + precipitationPanel.getHeight() + hudTopOffset).toInt()
            if (locButtonBottomY.toFloat() > maxBottom) {
                maxBottom = locButtonBottomY.toFloat()
            }
        }

        val restoreButton = restoreLandscapeViewButtonController.button
        // The restore button's shown x is the right edge on non-desktop and the left edge on
        // desktop; its hidden x is just off the same side. It raises maxBottom but leaves
        // locButtonBottomY unchanged.
        if (restoreLandscapeViewButtonController.isShown()) {
            if (restoreButton.parent == null) {
                secondaryBar.addChild(restoreButton)
            }
            restoreButton.validate()
            restoreLandscapeViewButtonController.setShownX((if (!isWindows) getWidth() - restoreButton.getWidth() - bottomOffset else bottomOffset).toInt())
            restoreLandscapeViewButtonController.setHiddenX((if (isWindows) -restoreButton.getWidth() else getWidth()).toInt())
            val restoreButtonY = locButtonBottomY.toFloat()
            restoreButton.setY(restoreButtonY)
            val restoreButtonBottom = (restoreButtonY + restoreButton.getHeight() + hudTopOffset).toInt().toFloat()
            if (restoreButtonBottom > maxBottom) {
                maxBottom = restoreButtonBottom
            }
        }

        // In landscape the info flow starts at the live button's y; in portrait it starts below
        // everything measured in maxBottom.
        if (stage.isLandscape()) hudOffset = liveButtonY

        if (!stage.isLandscape()) hudOffset = maxBottom

        val hudOffset2 = hudOffset
        val infoFlowContainer = infoFlowController.panel
        if (infoFlowContainer.parent == null) {
            secondaryBar.addChild(infoFlowContainer)
        }
        infoFlowContainer.setVisible(isRegular)
        infoFlowController.setTop(hudOffset2)
        val infoFlowBottom = hudOffset2 + infoFlowController.panel.getHeight()

        // The hud height is the largest bottom found among the placed elements.
        hud.setSize(getWidth(), maxBottom)

        val showCopyBar =
            !stage.isLandscape() && !GeneralOptions.isImmersiveMode && !DebugFlags.isScreenshotMode && !DebugFlags.isVideoMode && displayMode == 0

        val copyBar = copyrightBar

        if (copyBar.parent == null) {
            copyBar.setHeight(22 * uiScale)
            addChild(copyBar)
        }

        copyBar.setVisible(showCopyBar)
        copyBar.setEnabled(isRegular)
        var copyBarHeight = 0f
        if (showCopyBar) {
            copyBar.setWidth(screenWidth)
            copyBar.validate()
            copyBar.setX(0f)
            copyBar.setY(floor(screenHeight.toDouble() - copyBar.getHeight()).toFloat())
            // Reserved height at the bottom; it stays 0 while the bar is hidden, which lets the
            // popup, event box and landscape area extend to the screen bottom.
            copyBarHeight = copyBar.getHeight() + 0f
        }

        val showNanoMonitor = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor
        if (showNanoMonitor && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.setVisible(showNanoMonitor)
        // yPos marks where free space starts. It is the info flow bottom, or with the nano monitor
        // the larger of the live button line and half the screen height.
        var yPos = infoFlowBottom
        if (showNanoMonitor) {
            nanoMonitor.validate()
            yPos = max(liveButtonY + hudTopOffset, screenHeight / 2.0f)
            nanoMonitor.setY(yPos)
        }

        // A visible popup is centred and placed a quarter of the way into the free space, but
        // never above yPos plus hudTopOffset. For example, (800 - 44 - 300 - 100) / 4 + 300 = 389.
        // A hidden popup is detached.
        if (alarmPromptController.isCreated()) {
            val weatherWarningPopUp = alarmPromptController.view
            if (weatherWarningPopUp.isVisible()) {
                if (weatherWarningPopUp.parent == null) {
                    addChild(weatherWarningPopUp)
                }
                if (weatherWarningPopUp.isVisible()) {
                    weatherWarningPopUp.validate()
                    val x = (centerX - weatherWarningPopUp.getWidth() / 2f).toInt().toFloat()
                    // a quarter of the free space below the hud
                    var y = (screenHeight - copyBarHeight - yPos - weatherWarningPopUp.getHeight()) * 1 / 4.0f + yPos
                    val min = yPos + hudTopOffset
                    if (y <= min) {
                        y = min
                    }
                    weatherWarningPopUp.setX(x)
                    weatherWarningPopUp.setY(y.toInt().toFloat())
                }
            } else {
                val parent = weatherWarningPopUp.parent
                if (parent != null) {
                    parent.removeChild(weatherWarningPopUp)
                }
            }
        }
        val margin = 0f
        val contentBottom = margin + screenHeight - copyBarHeight

        val showEventBox = !(Devices.isTablet() && stage.isLandscape()) && GeneralOptions.haveFun.isEnabled && isRegular
        val eventBox = eventBox
        if (showEventBox && eventBox.parent == null) {
            addChild(eventBox)
            this.eventBox.start()
        }
        eventBox.setVisible(showEventBox)
        if (showEventBox) {
            eventBox.validate()
            eventBox.setY(contentBottom - eventBox.getHeight())
        }

        // The bottom container shows only when it has children and is inset by bottomOffset on
        // both sides.
        val showBottomContainer = !bottomContainer.children.isEmpty()
        val bottomContainer = bottomContainer
        bottomContainer.setVisible(showBottomContainer)

        if (showBottomContainer) {
            bottomContainer.validate()
            bottomContainer.setY(contentBottom - (bottomContainer.getHeight() + hudTopOffset))
            bottomContainer.setX(bottomOffset)
            bottomContainer.setWidth(screenWidth - 2.0f * bottomOffset)
        }

        // Landscape settings get a 260-unit left inset in portrait and none in landscape, with a
        // maximum width of 273 scaled units.
        val w = if (!stage.isLandscape()) 260 * uiScale else 0f

        landscapeSettings.setLeftInset(w)

        val landscapeSettingsOffset = (273 * uiScale).toInt()
        landscapeSettings.setMaxWidth(landscapeSettingsOffset)

        val landscapeContainer = landscapeController.container

        val width2 = getWidth() - 0
        var height2 = screenHeight.toInt() - 2f * margin

        if (displayMode == 0) height2 -= copyBarHeight

        landscapeContainer.setX(0f + margin)
        landscapeContainer.setY(margin + 0f)
        landscapeContainer.setSize(width2, height2)
        landscapeContainer.validate()

        // Pending callbacks on the screen's thread controller run after the landscape container is
        // sized and before the game gets the same size.
        getThreadController().processCallbacks()

        game?.setSize(width2, height2)

        // In developer builds an 82-unit arrow, tinted through Devices.setColor, marks the bottom
        // of the landscape container whenever the bottom container is shown.
        if (DebugFlags.isDeveloper) {
            val arrow = getOrCreateArrow()
            DisplayUtils.addOrRemoveChild(this, arrow, showBottomContainer)

            if (showBottomContainer) {
                val arrowPx = uiScale * 82f

                Devices.setColor(arrow.requestColorTransform(), 0, 1f)
                arrow.applyColorTransform()
                arrow.resize(screenWidth.toInt(), arrowPx.toInt())
                arrow.setX(0f)
                arrow.setY(landscapeContainer.getY() + landscapeContainer.getHeight() - arrowPx)
            }
        }
    }

    /**
     * Both offsets are floor(4 * dpiScale); for example, dpiScale 2.5 gives 10. hud receives
     * timeBarContainer first, whose index later places the info button. The options subscription
     * is posted to the main thread after a disposal check, with tutorialDone refreshed first.
     */
    override fun doInit() {
        val stage = checkNotNull(view.stage)
        val uiOffset = floor(4.0f * stage.uiManager.dpiScale)
        bottomOffset = uiOffset
        hudTopOffset = uiOffset

        header = HeaderView(this)
        topBar = TopBar()
        forecastPanelController = MomentPanelController(view)
        timeBarController = TimeBarController(view)
        timeIndicatorController = TimeIndicatorController(this)
        val model = view.locationHolder.momentModel
        val weatherInspector = WeatherInspector(model)
        val temperatureIndicator = TemperatureIndicator(model)

        inspectorFolderController = InspectorFolderController(this, weatherInspector, temperatureIndicator)
        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChance(this)
        // Size changes of the chance view invalidate the screen; the listener is removed in
        // doBeforeChildrenDispose.
        precipitationChanceController.chanceView.sizeChanged.add(invalidateListener)

        restoreLandscapeViewButtonController = UndoButtonController(this)
        alarmPromptController = SnoozePanel(this)

        timeBarContainer = DisplayContainer()
        val hud = hud
        hud.addChild(timeBarContainer)
        hud.addChild(header)
        hud.addChild(secondaryBar)

        secondaryBar.addChild(forecastPanelController.getOrCreateView())
        secondaryBar.addChild(timeBarController.timeBar)
        secondaryBar.addChild(timeIndicatorController.indicator)

        val actionsLayout = DebugLayout()
        actionsLayout.setGap(bottomOffset)
        actionsContainer = DebugContainer(actionsLayout)
        actionsContainer.autoSize = true
        reportWeatherButton = ReportWeatherButton(view)
        radarButton = RadarButton(view)
        landscapeButton = LandscapeButton(view)
        secondaryBar.addChild(actionsContainer)
        // Size changes of the actions row also invalidate the screen, and the listener is removed
        // on dispose.
        actionsContainer.sizeChanged.add(invalidateListener)

        addChild(bottomContainer)
        // Hud visibility is taken from the options once at init.
        hud.setHudVisible(UiOptions.Hud.isVisible)

        App.mainThreadController().post {
            if (this@AppPhoneScreen.isDisposed()) return@post
            updateTutorialState()
            YoModel.options.onChange.add(optionsChangeListener)
        }
    }
}
