/*
 * Shows a status panel for the location's weather: a label, a reload button, a station "Change"
 * button and a details line, faded in or out as the state requires. Model changes, new weather
 * tasks, timer ticks, pointer events and connectivity changes all lead back to refresh(), either
 * directly or through posted runnables. refresh() reads the moment model together with the shared
 * flags myUpdating, myExpiredHandled and isConnected, picks one label case, and then sets the
 * visibility of the buttons and the panel. doInit() must run before refresh() because the buttons
 * are lateinit, and doStageAdded()/doStageRemoved() attach and detach every listener as a pair.
 */
package app.weather.icon

import app.common.App
import app.common.DebugFlags
import app.diagnostics.CrashReporter
import layout.HorizontalLayout
import layout.DebugLayout
import app.locale.Localizer
import app.http.NetworkMonitor
import network.RequestPolicy
import ui.scroll.DebugContainer
import ui.scroll.SkinnedContainer
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskLink
import app.sound.DelayTimer
import app.ui.Button2
import app.ui.IPressable
import app.ui.SkinStyles
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The skin is a DebugContainer. It holds a horizontal row with the label and reload button,
 * followed by the change and details buttons added directly to the skin.
 */
class WeatherStatePanel(internal val momentModel: MomentModel) : SkinnedContainer(DebugContainer(createLayout())) {
    companion object {

        /**
         * Lives in the companion because the layout is needed as a constructor argument to the
         * superclass, before any instance member exists.
         */
        private fun createLayout(): DebugLayout {
            val result = DebugLayout()
            result.gap = 5f
            return result
        }

    }

    /**
     * Lets setEnabled() skip repeated calls with the same value.
     */
    private var myEnabled: Boolean = false
    private lateinit var labelButton: Button2
    private lateinit var reloadButton: Button2
    private lateinit var detailsButton: Button2
    private lateinit var changeButton: Button2
    private lateinit var horizontalContainer: DebugContainer
    internal var myPressed: Boolean = false
    private lateinit var pencilIcon: TextureSprite
    private lateinit var smallPencilIcon: TextureSprite
    /**
     * While true, refresh() shows "Updating weather...", hides the reload button and forces the
     * panel visible; nothing in this class sets it.
     */
    internal var myUpdating: Boolean = false
    /**
     * Set from RequestPolicy.allowsExpired() after each task finishes; while true, refresh() skips
     * the expired-weather label case.
     */
    internal var myExpiredHandled: Boolean = false
    /**
     * Last known connectivity, read when the panel joins the stage; it gates the reload button,
     * the station-out-of-order check and the "No connection" texts.
     */
    internal var isConnected: Boolean = false
    /**
     * Error captured by the last refresh(); handleRelease() uses it to decide whether to dispatch
     * onErrorClick.
     */
    private var myCurrentError: RsError? = null
    /**
     * The one task whose finish and progress signals this panel listens to; at most one is
     * attached at a time, and it is cleared on finish and on stage removal.
     */
    internal var myCurrentWeatherTask: CompositeTask? = null
    @JvmField
    var onSettingsClick = Signal<String>()
    @JvmField
    var onErrorClick = Signal<Any?>()
    override fun getStyleName(): String = "WeatherStatePanel"
    @JvmField
    var showWeather = true

    /**
     * While running, refresh() suppresses both the error label and the update-time label; each
     * tick calls refresh().
     */
    internal val updateTimer = DelayTimer(1000L, 1)

    /**
     * Starts hidden and fully transparent, so the first refresh() that forces showing fades it in
     * from zero.
     */
    init {
        this.name = "weatherStatePanel"
        this.isVisible = false
        this.alpha = 0f
    }

    internal val onConnectivityChanged = object : EventListener<Any> {
        // Reads connectivity at event time and hands it to the thread controller in a posted
        // InvokeUpdateFunction instead of writing isConnected here.
        override fun onEvent(value: Any?) {
            val isConnected = NetworkMonitor.isConnected()
            threadController.post(InvokeUpdateFunction(this@WeatherStatePanel, isConnected))
        }
    }

    private val onReloadClick = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            App.getThreadController().post(LoadWeatherAction(this@WeatherStatePanel))
        }
    }

    private val onMomentChanged = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            // The casts assume every change event is a DeltaEvent carrying a MomentModelDelta;
            // anything else throws ClassCastException. Only deltas flagged all or weather trigger
            // a refresh.
            val delta = (value as DeltaEvent).delta as MomentModelDelta
            if (delta.all || delta.weather) {
                refresh()
            }
        }
    }

    private val onWeatherTaskStarted = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            App.getThreadController().checkThread()
            // A task that is still set here means a finish event was missed. This is reported
            // and the old task's listeners are detached before it is replaced.
            if (myCurrentWeatherTask != null) {
                CrashReporter.recordException(IllegalStateException("myCurrentWeatherTask is not null"))
                myCurrentWeatherTask?.onFinishSignal?.remove(onTaskFinished)
                myCurrentWeatherTask?.onProgressSignal?.remove(onTaskProgress)
                myCurrentWeatherTask = null
            }
            // The old task is dropped before this check, so a task that is already finished never
            // becomes current; its finish event has passed and would never clear it.
            val task = (value as TaskEvent).task as CompositeTask
            if (task.isFinished) {
                return
            }
            myCurrentWeatherTask = task
            task.onProgressSignal.add(onTaskProgress)
            task.onFinishSignal.add(onTaskFinished)
            threadController.post(HideRunnable(this@WeatherStatePanel))
        }
    }

    // Tells whether any weather load in the task tree was requested manually.
    internal fun hasManualRequest(task: CompositeTask): Boolean {
        // Works recursively. A TaskLink is replaced by its target, and a null target throws. A
        // nested CompositeTask counts if any of its descendants is manual. Any other child is cast
        // to WeatherLoadTask, so a child of another type throws ClassCastException. With no
        // children the result is false. The loop keeps going after a hit, but the result stays
        // true.
        var result = false
        val childList = task.getChildren()
        val count = childList.size
        for (index in 0 until count) {
            var ch = childList[index]
            if (ch is TaskLink) {
                ch = ch.target ?: throw NullPointerException("task.target is null")
            }
            var loadTask: WeatherLoadTask? = null
            if (ch is CompositeTask) {
                if (!this.hasManualRequest(ch)) {
                    continue
                }
            } else {
                loadTask = ch as WeatherLoadTask
                if (!loadTask.request.manual) {
                    continue
                }
            }
            result = true
        }
        return result
    }

    internal val onTaskFinished: EventListener<TaskEvent> = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // A finish event with no current task throws here. Both listeners are detached before
            // the field is cleared, so later events of the same task are not handled.
            val task = myCurrentWeatherTask
                ?: throw NullPointerException("myCurrentWeatherTask is null")
            val currentTask = myCurrentWeatherTask
            if (currentTask != null) {
                currentTask.onFinishSignal.remove(this)
                currentTask.onProgressSignal.remove(onTaskProgress)
            }
            myCurrentWeatherTask = null
            // The manual flag is taken from the finished task after it has been detached, then
            // passed to the posted ShowCompleteRunnable.
            val hasManualRequest = this@WeatherStatePanel.hasManualRequest(task)

            threadController.post(ShowCompleteRunnable(this@WeatherStatePanel, hasManualRequest))

            myExpiredHandled = RequestPolicy.allowsExpired()
        }
    }

    /**
     * Does nothing, but is kept as one fixed instance so every add has a matching remove.
     */
    internal val onTaskProgress = EventListener<TaskEvent> {}

    private val onTimerTick = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            refresh()
        }
    }

    private val motionListener = object : EventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent?) {
            val e = value as PixiEvent
            // Marks the event to bubble so that parents also receive it. A down press sets
            // pressed, a move recomputes the pressed state, and a release may dispatch a click.
            e.bubbles = true
            when {
                e.isDownEvent() -> handlePress(e)
                e.isMoveEvent() -> resetPressState()
                e.isReleaseEvent() -> handleRelease(e)
            }
        }
    }

    internal fun handlePress(e: PixiEvent) {
        if (e.consumed) return
        this.setPressed(true)
    }

    internal fun handleRelease(e: PixiEvent) {
        // A click counts only if the press started here, the pointer is still over the panel and
        // nobody consumed the event. The change button takes priority over the error. Pressed is
        // cleared in every case.
        if (this.isPressed() && this.isHit && !e.consumed) {
            if (this.changeButton.isVisible) {
                this.onSettingsClick.dispatch("currentSettings")
            } else {
                val error = this.myCurrentError
                if (error != null) {
                    this.onErrorClick.dispatch(null)
                }
            }
        }
        this.setPressed(false)
    }

    internal fun resetPressState() {
        updatePressedState()
    }

    private fun updatePressedState() {
        // Passes pressed-and-hit to the parent when the parent is IPressable, then refreshes so
        // the label can follow the press.
        val pressed = isPressed() && isHit
        if (parent is IPressable) (parent as IPressable).setPressed(pressed)
        refresh()
    }

    override fun doDispose() {
        // Stops the timer so no tick calls refresh() on a disposed panel.
        updateTimer.stop()
        super.doDispose()
    }

    override fun doInit() {
        val uiContext = this.stage?.uiManager ?: throw NullPointerException("stage is null")
        val skin = checkNotNull(uiContext.skinStyles)
        val atlas = requireStage().getAtlas()
        // Two pencil sprites: pencilIcon at full scale goes on the change button, and
        // smallPencilIcon at 0.8 scale goes on the details button while the panel is enabled.
        pencilIcon = atlas.getSprite("pencil")
        this.pencilIcon.scaleX = 1.0f
        this.pencilIcon.scaleY = 1.0f
        smallPencilIcon = atlas.getSprite("pencil")
        this.smallPencilIcon.scaleX = 0.8f
        this.smallPencilIcon.scaleY = 0.8f
        val horizontalLayout = HorizontalLayout()
        horizontalLayout.setAlignment(DebugLayout.CENTER)
        this.horizontalContainer = DebugContainer(horizontalLayout)
        this.horizontalContainer.autoSize = true

        val contentContainer = getSkin() as DebugContainer
        contentContainer.addChild(this.horizontalContainer)

        val density = uiContext.dpiScale
        labelButton = Button2().apply {
            name = "yo-transparent-button"
            setAlphaName("alpha")
            setColorName("color")
            init()
            ensureLabel().setText("")
            // The wrap width scales with density; for example, a dpiScale of 2.0 gives 600 pixels.
            ensureLabel().setWrapWidth(300.0f * density)
            isInteractive = false
        }.also {
            this.horizontalContainer.addChild(it)
            it.validate()
        }

        // The reload button is the only child with an onPress listener. The label, change and
        // details buttons are set non-interactive.
        reloadButton = Button2().apply {
            setAlphaName("alpha")
            setColorName("color")
            name = "yo-transparent-button"
            onPress.add(onReloadClick)
            setIcon(atlas.getSprite("reload"))
            pivotX = 0.0f * density
            pivotY = 0.0f * density
            contentHeight = 44.0f * density
            // The touch area is 44 by 44 units scaled by density, so 88 by 88 pixels at a dpiScale
            // of 2.0.
            contentWidth = 44.0f * density
        }.also {
            this.horizontalContainer.addChild(it)
        }

        changeButton = Button2().apply {
            name = "yo-transparent-button"
            setAlphaName("alpha")
            setColorName("color")
            init()
            setMinWidth(0.0f)
            setMinHeight(0.0f)
            ensureLabel().setText(Localizer.translate("Change"))
            setIcon(this@WeatherStatePanel.pencilIcon)
            labelAlign = 2
            isInteractive = false
        }.also {
            it.validate()
            contentContainer.addChild(it)
            // Added hidden; refresh() shows the change button only when a station is out of order.
            it.isVisible = false
        }

        detailsButton = Button2().apply {
            name = "yo-transparent-button"
            setAlphaName("alpha")
            setColorName("color")
            init()
            setMinWidth(0.0f)
            setMinHeight(0.0f)
            fontStyle = skin.smallFontStyle
            ensureLabel().setWrapWidth(density * 300.0f)
            isInteractive = false
            labelAlign = 1
        }.also {
            it.isVisible = false
            it.validate()
            contentContainer.addChild(it)
        }
    }

    override fun doStageAdded() {
        // Model, task, timer and motion listeners are attached at once. The connectivity read and
        // the pickup of a task already running are posted, and the posted block returns early if
        // the panel was disposed in the meantime.
        super.doStageAdded()
        this.threadController.checkThread()
        val density = stage?.uiManager?.dpiScale ?: throw NullPointerException("stage is null")
        val layout = this.horizontalContainer.layout as HorizontalLayout
        layout.spacing = 10.0f * density
        updateTimer.onTick.add(onTimerTick)
        onMotion.add(motionListener)
        momentModel.onChange.add(onMomentChanged)
        momentModel.location.weather.onNewTask.add(this.onWeatherTaskStarted)
        App.getThreadController().post {
            if (this@WeatherStatePanel.isDisposed) {
                return@post
            }
            this@WeatherStatePanel.isConnected = NetworkMonitor.isConnected()
            NetworkMonitor.networkEvents.add(onConnectivityChanged)
            this@WeatherStatePanel.myCurrentWeatherTask = this@WeatherStatePanel.momentModel.location.weather.weatherTask
            val weatherTask = this@WeatherStatePanel.myCurrentWeatherTask
            if (weatherTask != null) {
                weatherTask.onFinishSignal.add(this@WeatherStatePanel.onTaskFinished)
                weatherTask.onProgressSignal.add(this@WeatherStatePanel.onTaskProgress)
            }
            this@WeatherStatePanel.threadController.post(RefreshRunnable(this@WeatherStatePanel))
        }
        // Runs before the posted block, so this first pass still sees the previous isConnected
        // value and no current task.
        this.refresh()
    }

    override fun doStageRemoved() {
        // Detaching from the network and the task is posted, while the model, timer and motion
        // listeners are removed immediately.
        App.getThreadController().post {
            NetworkMonitor.networkEvents.remove(this.onConnectivityChanged)
            val weatherTask = this.myCurrentWeatherTask
            if (weatherTask != null) {
                weatherTask.onFinishSignal.remove(this.onTaskFinished)
                weatherTask.onProgressSignal.remove(this.onTaskProgress)
                this.myCurrentWeatherTask = null
            }
        }
        momentModel.onChange.remove(onMomentChanged)
        momentModel.location.weather.onNewTask.remove(this.onWeatherTaskStarted)

        updateTimer.onTick.remove(onTimerTick)
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    override fun setEnabled(value: Boolean) {
        if (this.myEnabled == value) {
            return
        }

        this.myEnabled = value

        this.isInteractive = value

        // The detail icon is touched only after doInit(), because detailsButton is lateinit;
        // before that, only the flag and interactivity change.
        if (this.isInitialized) {
            this.detailsButton.setIcon(if (value) smallPencilIcon else null)
        }

    }

    // Updates the label, the buttons and the panel visibility from the current weather state.
    fun refresh() {
        // For a substituted weather, the source, error and expiry all come from originalWeather
        // rather than from the shown data.
        threadController.checkThread()
        val weather = momentModel.weather
        val locationInfo = momentModel.location.resolveCityInfo()
        var current = weather.source == "current"
        var error = weather.error
        var forced: Boolean = weather.isExpired

        if (weather.isSubstituted) {
            val randomForecast = weather.originalWeather
            current = randomForecast.source == "current"
            error = randomForecast.error
            forced = randomForecast.isExpired
        }

        var station: StationInfo? = null
        // A station is chosen only for "current" weather: the location's own stationInfo first,
        // otherwise the server's.
        if (current) {
            station = if (locationInfo != null && locationInfo.stationInfo != null) {
                locationInfo.stationInfo
            } else {
                locationInfo?.serverInfo?.stationInfo
            }
        }
        // For example, a PWS station that is connected, with expired data and no error, is out of
        // order; while offline it never is.
        val stationOutOfOrder = station != null && station.isPws && this.isConnected && (error != null || forced)
        // Errors with id "internetAccessLocked" never show the reload button or the error label.
        val errorShown = error != null && showWeather && "internetAccessLocked" != error.errorId
        this.reloadButton.isVisible = !myUpdating && errorShown && this.isConnected
        horizontalContainer.invalidateLayout()
        myCurrentError = error
        val msg = "Update error"
        var msgText: String? = null
        if (error != null) {
            msgText = Localizer.translate(error.errorMessage ?: msg)
        }
        val isUpdateTimeKnown = momentModel.moment.isUpdateTimeKnown()

        val labelText = labelButton.ensureLabel()
        var forceShow = false
        var updatePanel = false
        var updating = false
        // Exactly one label case applies, in this order: updating, a shown error while the timer
        // is idle, no weather data, expired and not yet handled, the update time while the timer
        // is idle, and finally the debug press flag.
        if (myUpdating) {
            labelText.setText(Localizer.translate("Updating weather") + "...")
            labelButton.setIcon(null)
            forceShow = true
        } else if (error != null && showWeather && "internetAccessLocked" != error.errorId && !updateTimer.isRunning()) {
            labelText.setText(Localizer.translate(if (msgText != null) msgText else msg))
            forceShow = true
            updatePanel = true
        } else if (!weather.have) {
            var t = Localizer.translate("No weather")
            if (!isConnected) {
                t = Localizer.translate("No connection")
            }
            labelText.setText(t)
            forceShow = true
        } else if (forced && showWeather && !myExpiredHandled) {
            forceShow = true
            var t = Localizer.translate("Weather expired")
            if (weather.isSubstituted) {
                t = Localizer.translate("Forecast displayed")
            }
            if (stationOutOfOrder) {
                t = Localizer.translate("Station is out of order")
            }
            labelText.setText(t)
            updating = true
        } else if (!updateTimer.isRunning()) {
            forceShow = true
            labelText.setText(WeatherUtil.formatUpdateTime(weather, isUpdateTimeKnown))
        } else if (DebugFlags.pressedDebug) {
            forceShow = isPressed()
        }
        labelButton.isVisible = true

        // Visible only when the station is out of order and the label is in the error or expired
        // case; it then shows the station name, or "Change" when there is none.
        changeButton.isVisible =
            stationOutOfOrder && (updatePanel || updating)
        if (changeButton.isVisible) {
            if (station != null) {
                changeButton.ensureLabel().setText(station.name ?: "")
            } else {
                changeButton.ensureLabel().setText(Localizer.translate("Change"))
            }
        }

        // Skips all panel work when the panel is hidden and nothing forces showing.
        if (forceShow || this.isVisible) {
            // Becomes false only when an update is running with no error while offline.
            val v = !myUpdating || error != null || isConnected
            if (detailsButton.isVisible != v) {
                detailsButton.isVisible = v
                (getSkin() as DebugContainer).invalidate()
                invalidate()
            }
            if (v) {
                // Builds the station text. For example, simpleId "X1" with name "North" gives "X1
                // - North", and a non-PWS station becomes "Airport X1 - North". In the expired
                // case an "Observed" line is appended, and being offline with data replaces
                // everything with "No connection".
                var text = ""
                if (weather.source == "current" && station?.name != null) {
                    val name = station.name
                    text = name ?: ""
                    if (name != null) {
                        val simpleId = station.getSimpleId()
                        if (simpleId != null && simpleId != name) {
                            text = simpleId + " - " + name
                        }
                        if (!station.isPws) {
                            text = Localizer.translate("Airport") + " " + text
                        }
                    }
                }
                if (station != null && updating) {
                    text += "\n" + Localizer.translate("Observed") + " " + WeatherUtil.formatUpdateTimeWhen(if (weather.isSubstituted) weather.originalWeather.updateTime else weather.updateTime.value)
                }
                if (!isConnected && weather.have) {
                    text = Localizer.translate("No connection")
                }
                detailsButton.ensureLabel().setText(text)
                // An empty text hides the details button.
                detailsButton.isVisible = text != ""
                detailsButton.invalidate()
                invalidate()
            }

            if (forceShow && !this.isVisible) {
                // Resets alpha so that showing a hidden panel fades up from transparent.
                alpha = 0.0f
            }
            fadeTo(if (forceShow) 1.0f else 0.0f)

            invalidate()
            labelButton.invalidate()
            horizontalContainer.invalidate()
            validate()
        }
    }

    override fun setPressed(value: Boolean) {
        // Ignores repeated values, so updatePressedState() and refresh() run only when the pressed
        // state really changes.
        if (super.isPressed() == value) {
            return
        }
        super.setPressed(value)
        updatePressedState()
    }

    fun clearPressed() {
        this.setPressed(false)
    }

    fun getCurrentError(): RsError? {
        return myCurrentError
    }
}
