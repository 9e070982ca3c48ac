/*
 * Draws a horizontal time bar for a location's moment and lets the user change that moment by
 * dragging, tapping or pressing keys. xToTime and timeToX map between a local x and local time in
 * milliseconds using one of three layouts: a whole day when the moment is not today, the rest of
 * today spread over the usable width, or a window of visibleHours that, with isFixedDay, is
 * followed by a tomorrow section after a gap. doLayout sizes and places the children and skins,
 * then updateDayMarker places the cursor through timeToX. Listeners added in doStageAdded and
 * removed in doStageRemoved re-run these steps on moment, midnight, location and theme changes.
 * todaySkin, tomorrowSkin and separatorSkin are lateinit and must be assigned before doInit runs.
 */
package geometry

import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.landscape.stage.LandscapeStage
import app.locale.Localizer
import app.sound.DelayTimer
import app.sound.MidnightTicker
import app.sound.TimeFormat
import app.ui.AlphaSkin
import app.ui.Button2
import app.ui.UiControl
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.floor

class HudWidget(val location: Location, val momentModel: MomentModel) : UiControl() {
    /**
     * Length of the visible window in hours while the moment is today and fewer than this many
     * hours remain; every coordinate mapping reads it, so a change re-runs layout.
     */
    var visibleHours = 15f
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }
    /**
     * -1 turns the limit off; otherwise doLayout shows the lock button once daysBetween(moment
     * time, now) reaches this value.
     */
    var limitHours: Int = -1
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    /**
     * Only matters when the moment is today and the window layout is active: it anchors now at the
     * left and places tomorrow after a gap, instead of pushing the day's end to the right margin.
     */
    var isFixedDay = false
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }
    /**
     * The time shown and edited by the bar; drag, tap and key handlers write to it and the
     * listeners read it back.
     */
    val moment: Moment = Moment()

    private var styleId = "TimeBar"
    // Mirrors x positions for right-to-left locales (flipX).
    private var validateDirection = false
    var padding = 8f
    private var offset = -31f
    var marginX = 50f
    /**
     * Pixels per hour captured at drag start, so a drag converts pixels to hours at one fixed rate
     * until release.
     */
    private var scale = 1f
    /**
     * Fires every minute while the moment is live so the cursor follows real time; only
     * updateTimerState starts or stops it.
     */
    private val tickTimer = DelayTimer(MINUTE_LENGTH)
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            onTimeChanged()
            invalidateLayout()
        }
    }

    private val rootContainer: rs.lib.mp.pixi.DisplayContainer
    private var clipSprite: rs.lib.mp.pixi.DisplayObject? = null
    /**
     * Lower bound for the x where today's window ends, set to 80 * density in doLayout.
     */
    private var maxOffset = 0f
    private lateinit var dateChangeMonitor: MidnightTicker
    private var contentContainer: rs.lib.mp.pixi.DisplayContainer
    lateinit var todaySkin: DisplayObject
    lateinit var tomorrowSkin: DisplayObject
    lateinit var separatorSkin: DisplayObject
    private var lockButton: Button2? = null
    val todayIndicator: TimeRuler
    /**
     * Width of the gap between the today and tomorrow sections, recomputed as 12 * density on
     * every doLayout.
     */
    private var labelGap = 0f
    private var worldEnabledCache = false
    val dayGrid: DayGrid
    val tomorrowIndicator: CommentsViewModel
    val timeline: TimeBarCursor
    /**
     * dragging turns true once a move starts a drag; dragMoved marks a gesture that another
     * handler took first, so it never becomes a drag here.
     */
    private var dragging = false
    private var dragMoved = false
    private var dragStartPoint: PointF2? = null
    private var dragStartMs = 0L
    /**
     * Current local time taken at drag start; dragged or tapped times at or before it switch the
     * moment to live instead.
     */
    private var minMs = 0L
    private var weekendSprite: rs.lib.mp.pixi.DisplayObject? = null
    val changeEvent = Signal<Any?>()
    /**
     * Tracks whether keyListener2 is on the stage key signal, so add and remove each happen once.
     */
    private var keyListening2 = false

    private val motionListener = object : EventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            // Until a drag starts the event also bubbles to parents; during a drag it stays with
            // this bar.
            if (!dragging) value.bubbles = true
            if (value.isDownEvent()) {
                // save start drag point
                onDragStart(value)
            } else if (value.isMoveEvent()) {
                onDragMove(value)
            } else if (value.isReleaseEvent()) {
                onDragEnd(value)
            }
        }
    }

    /**
     * The order of addChild calls sets the draw order of the four children; doInit later inserts
     * the skins at index 0, beneath all of them.
     */
    init {
        name = "TimeBar"
        validateDirection = true
        setInteractive(true)
        setFocusRequested(true)
        tickTimer.onTick.add(tickListener)
        rootContainer = rs.lib.mp.pixi.DisplayContainer()
        contentContainer = rs.lib.mp.pixi.DisplayContainer()
        todayIndicator = TimeRuler(this)
        dayGrid = DayGrid(this)
        tomorrowIndicator = CommentsViewModel(this)
        timeline = TimeBarCursor(this)

        rootContainer.addChild(contentContainer)
        contentContainer.addChild(todayIndicator)
        contentContainer.addChild(dayGrid)
        contentContainer.addChild(tomorrowIndicator)
        contentContainer.addChild(timeline)

        addMotionListener()
        // Starts the tick timer if the moment is already live at construction.
        updateTimerState()
        addChild(rootContainer)
    }

    private val themeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            onStyleChanged()
        }
    }

    /**
     * Runs when the day changes at midnight: the day boundaries move, so all three children are
     * invalidated and the moment is applied before a new layout.
     */
    private val dateListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            onTimeChanged()
            todayIndicator.invalidate()
            tomorrowIndicator.invalidate()
            dayGrid.invalidate()
            moment.apply()
            invalidateLayout()
        }
    }

    private val momentListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            todayIndicator.markDirty()
            onTimeChanged()
        }
    }

    private val locationListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Assumes location.onChange dispatches a DeltaEvent holding a LocationDelta; any other
            // event type throws ClassCastException here.
            val delta = ((value as DeltaEvent).delta as LocationDelta)
            if (delta.all || delta.weather != null || delta.home || delta.switched || delta.info) {
                invalidateLayout()
            }
        }
    }

    private val threadListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Posts the work to the thread controller so the moment is updated on this widget's
            // thread; the listener is registered only when DebugFlags.assertsEnabled.
            getThreadController().post(object : Task2 {
                override fun run(): Unit {
                    moment.apply()
                    onTimeChanged()
                    todayIndicator.markDirty()
                }
            })
        }
    }

    /**
     * Shifts the time with the left and right keys while the bar has focus.
     */
    private val keyListener2 = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            val e = value as PixiKeyEvent
            val key2 = e.getKeyCode()
            // Reacts only to one action value and two key codes; any other key is left unconsumed
            // so it keeps travelling to other handlers.
            if (e.getKeyAction() == 0) {
                when (key2) {
                    21 -> {
                        decreaseTime(e)
                        e.consumed = true
                        return
                    }
                    22 -> {
                        increaseTime(e)
                        e.consumed = true
                        return
                    }
                }
            }
        }
    }

    private fun createLockButton(): Button2 {
        val density = requireStage().uiManager.dpiScale
        val lockButton = Button2()
        lockButton.setInteractive(false)
        lockButton.name = "yo-transparent-button"
        lockButton.ensureLabel().setText(Localizer.translate("Weather forecast is limited"))
        val atlas = requireStage().getAtlas()
        val lockSprite = TextureSprite(atlas.findRegion("lock"))
        lockSprite.setAlpha(0.2f)
        lockButton.setIcon(lockSprite)
        lockButton.setIconGap(5 * density)
        lockButton.setIconAlign(2)
        return lockButton
    }

    /**
     * Builds a column of five white quads with a pivot at the bottom centre. For height 50: d2 is
     * 10, each quad is 6 tall with a gap of 3, and quads start at y 1, 10, 19, 28 and 37. doLayout
     * then sets y to height so the column's bottom meets the bar's bottom edge.
     */
    private fun createTickGrid(): DisplayObject {
        var c = DisplayContainer()
        val density = requireStage().uiManager.dpiScale
        var width = density * 2.5f
        val height = getHeight()
        val d2 = height / 5
        var tickHeight = (d2 * 2 / 3f).toInt()
        var gap = (d2 * 1 / 3f).toInt()
        var y = gap / 2
        for (i in 0 until 5) {
            val q = ColorQuad()
            q.setWidth(width)
            q.setHeight(tickHeight.toFloat())
            q.setColor(0xffffff)
            q.setY(y.toFloat())
            y += tickHeight + gap
            c.addChild(q)
        }
        c.setPivotX(width / 2)
        c.setPivotY(height)
        return c
    }

    /**
     * Off today, the usable width covers 24 hours; on today, it covers the larger of the hours
     * left and visibleHours. With width 400, marginX 50 and visibleHours 15: at 06:00 it is 300 /
     * 18 ≈ 16.7 px, and at 20:00 it is 300 / 15 = 20 px.
     */
    private fun getPixelsPerHour(): Float {
        return if (!moment.isToday()) {
            val w = width - marginX * 2
            val hours = 24
            w / hours
        } else {
            val currentHours = TimeFormat.hoursOfDay(TimeFormat.toLocalTime(TimeFormat.now(), moment.getTimeZone()))
            val hours: Float = if (24 - currentHours > visibleHours) {
                24 - currentHours
            } else {
                visibleHours
            }
            (width - marginX * 2) / hours
        }
    }

    /**
     * Width of today's section. It is the full usable width unless fewer than visibleHours remain;
     * at 20:00 with a usable width of 300 and visibleHours 15 it is 300 * 4 / 15 = 80.
     */
    private fun getDayWidth(): Float {
        return if (!moment.isToday()) {
            ((width - marginX * 2).toInt()).toFloat()
        } else {
            val currentHours = TimeFormat.hoursOfDay(TimeFormat.toLocalTime(TimeFormat.now(), moment.getTimeZone()))
            val hours = 24
            if (currentHours < hours - visibleHours) {
                ((width - marginX * 2).toInt()).toFloat()
            } else
                ((width - marginX * 2) * (hours - currentHours) / (visibleHours)).toInt().toFloat()

        }
    }

    /**
     * Moves the time back by one step.
     */
    private fun decreaseTime(e: PixiKeyEvent) {
        val dayStart = TimeFormat.toLocalTime(TimeFormat.now(), moment.getTimeZone())
        // Step is 30 minutes for action 0 and 60 minutes otherwise.
        val step = 1000L * 60 * (if (e.getKeyAction() == 0) 30 else 60)
        val newTime = moment.getLocalTimeMs() - step
        // dayStart is the current local time, not midnight, so stepping back to or before now
        // switches the moment to live.
        if (newTime > dayStart) {
            moment.setLocalTimeMs(newTime)
        } else {
            // When the moment is already live there is nothing earlier to step to, so the key goes
            // to the focus manager, which can move focus off the bar.
            if (moment.isLive() && (e.getKeyAction() == 0)) {
                requireStage().uiManager.focusManager.handleKeyEvent(e)
                return
            }
            moment.goLive()
        }
    }

    private fun increaseTime(e: PixiKeyEvent) {
        val step = 1000L * 60 * (if (e.getKeyAction() == 0) 30 else 60)
        val newTime = moment.getLocalTimeMs() + step
        moment.setLocalTimeMs(newTime)
    }

    /**
     * Resets both drag flags and records the press point and its time, so a tap on release can
     * shift the time relative to where the press landed.
     */
    private fun onDragStart(e: PixiEvent) {
        dragging = false
        dragMoved = false
        var p = PointF2(e.getX(), e.getY())
        this.globalToLocal(p, p)
        dragStartPoint = p
        minMs = TimeFormat.toLocalTime(TimeFormat.now(), moment.getTimeZone())
        dragStartMs = xToTime(p.x)
        scale = getPixelsPerHour()
    }

    private fun onDragMove(e: PixiEvent) {
        val dp = PointF2(e.getX(), e.getY())
        globalToLocal(dp, dp)

        val prev = dragStartPoint ?: return
        val dx = dp.x - prev.x
        // If another handler stopped the event at once before a drag began, the gesture is marked
        // as taken and this bar never starts a drag for it.
        if (!dragging && e.isImmediatelyStopped()) {
            dragMoved = true
        }

        // A drag starts on the first move whose propagation is stopped; dragStartMs is read again
        // at the current x so the time does not jump when the drag begins.
        if (!dragging && !dragMoved && e.isPropagationStopped()) {
            dragging = true
            dragStartMs = this.xToTime(dp.x)
        }

        if (!dragging) return

        // Converts pixels to hours and negates the result in right-to-left locales. With scale 20
        // and dx 50 this gives 2.5 hours, or 9,000,000 ms added to dragStartMs.
        val deltaHours = (if (validateDirection && Localizer.isRtl) -1 else 1) * dx / scale
        val localMs = dragStartMs + (1000L * 3600 * deltaHours).toLong()
        Log2.log("dx=$dx, localMs, hours=${localMs % MILLISECONDS_PER_DAY / 3600000f}")

        if (localMs > minMs) {
            moment.setLocalTimeMs(localMs)
        } else {
            moment.goLive()
        }
        moment.apply()
    }


    private fun onDragEnd(e: PixiEvent) {
        var dir = if (validateDirection && Localizer.isRtl) -1 else 1

        // Type 3 returns before the reset below; onDragStart clears the flags again on the next
        // press.
        if (e.getType2() == 3) return

        val prev = dragStartPoint ?: return
        val dp = PointF2(e.getX(), e.getY())
        globalToLocal(dp, dp)

        // released without dragging: shift the time by the pointer offset across a whole day
        if (!dragging && !dragMoved) {
            val dx = dir * (dp.x - prev.x)
            // For a tap, the usable width counts as one full day. With a usable width of 300 and
            // dx 75 the shift is a quarter day, 21,600,000 ms.
            val delta = MILLISECONDS_PER_DAY * (dx / (width - marginX * 2))
            val localMs = dragStartMs + delta.toLong()
            if (localMs > minMs) {
                moment.setLocalTimeMs(localMs)
            } else {
                moment.goLive()
            }
            moment.apply()
        }

        dragging = false
        dragMoved = false
        dragStartPoint = null
        // Dispatched on every release except type 3 and a release with no recorded press point.
        changeEvent.dispatch(null)
    }

    private fun onTimeChanged() {
        updateDayMarker()
    }

    /**
     * Needs the stage for theme colours and returns early without it. Alpha is halved while
     * isWorldEnabled() is false, and today's labels turn white at full alpha while the bar has
     * focus.
     */
    private fun updateColors() {
        if (getStage() == null) return
        val theme = requireStage().uiManager
        val colorMain = theme.getColor("minorColor")
        var sunAlpha = theme.getAlpha("alpha")
        if (!isWorldEnabled()) sunAlpha *= 0.5f

        tomorrowIndicator.setColor(colorMain)
        tomorrowIndicator.setAlpha(sunAlpha)
        dayGrid.setColor(0xffffff)
        dayGrid.setAlpha(sunAlpha)
        val todayLabel = todayIndicator.labels
        todayLabel.setColor(if (!hasFocus()) colorMain else 0xffffff)
        todayLabel.setAlpha(if (hasFocus()) 1f else sunAlpha)

        val weekendMask = weekendSprite
        if (weekendMask != null) {
            weekendMask.setColor(colorMain)
            weekendMask.setAlpha(sunAlpha)
        }
    }

    /**
     * Each insert at index 0 pushes the earlier ones up, so separatorSkin ends up lowest, then
     * tomorrowSkin, then todaySkin, all beneath the children added in init.
     */
    override fun doInit() {
        super.doInit()

        // building skin
        contentContainer.addChildAt(todaySkin, 0)
        contentContainer.addChildAt(tomorrowSkin, 0)
        contentContainer.addChildAt(separatorSkin, 0)
    }

    /**
     * Places the cursor at the floored, RTL-mirrored x of the moment, vertically at the middle of
     * todayIndicator minus one density unit, and highlights it while the moment is live.
     */
    private fun updateDayMarker() {
        val density = requireStage().uiManager.dpiScale
        timeline.setVisible(isWorldEnabled())
        timeline.setHighlighted(moment.isLive())
        timeline.validate()
        val x = timeToX(moment.getLocalTimeMs())
        timeline.setX(flipX(floor(x)))
        timeline.setY(floor(todayIndicator.getY() + todayIndicator.getHeight() / 2)
                - 1 * density)
    }

    private fun updateTimerState() {
        if (moment.isLive()) {
            tickTimer.start()
        } else {
            tickTimer.stop()
        }
    }

    private fun updateKeyListener() {
        if (getStage() == null) return
        val focusChanged = hasFocus()
        // Does nothing when focus matches the current listening state, so keyListener2 is never
        // added twice.
        if (keyListening2 == focusChanged) return
        keyListening2 = focusChanged
        if (focusChanged) {
            requireStage().keyEvent.add(keyListener2)
        } else {
            requireStage().keyEvent.remove(keyListener2)
        }
    }

    fun onDayStateChanged(isCurrent: Boolean) {
        updateKeyListener()
        todayIndicator.invalidate()
        updateColors()
    }

    /**
     * Converts a local x coordinate of the bar to local time in milliseconds.
     */
    fun xToTime(x: Float): Long {
        val dayStart = TimeFormat.toLocalTime(TimeFormat.now(), moment.getTimeZone())
        val today = moment.getLocalDay()
        val w = getDayWidth()

        if (!moment.isToday()) {
            return (today + MILLISECONDS_PER_DAY * (x - marginX) / w).toLong()
        } else {
            val currentHours = TimeFormat.hoursOfDay(dayStart)
            if (currentHours < 24 - visibleHours) {
                return (dayStart + (24 - currentHours) * (x - marginX) / w * 3600000L).toLong()
            } else {
                val pph = (width - marginX * 2) / visibleHours
                var x1 = marginX + (24 - currentHours) * pph
                // Keeps the end of today's window at least maxOffset from the left. At 23:00 with
                // pph 20, x1 would be 70 and is raised to 80 at density 1.
                if (x1 < maxOffset) {
                    x1 = maxOffset
                }
                // Without isFixedDay, the window is aligned so the day's end falls at width -
                // marginX: at 20:00 now is at 400 - 50 - 80 = 270.
                val offset = if (isFixedDay) x1 - (24 - currentHours) * pph else width - marginX - (24 - currentHours) * pph
                if (x < x1 || !isFixedDay) {
                    return (dayStart + 1000L * 3600 * (x - offset) / pph).toLong()
                }
                // The tomorrow section starts two margins plus labelGap past x1; x values inside
                // that gap all map to exactly the next midnight.
                val nextDayX = x1 + marginX + labelGap + marginX
                if (x < nextDayX) {
                    return today + MILLISECONDS_PER_DAY
                } else {
                    val pph2 = getPixelsPerHourFull()
                    return (today + (24 + (x - nextDayX) / pph2) * 3600000L).toLong()
                }
            }
        }
    }

    /**
     * Converts local time in milliseconds to a local x coordinate of the bar.
     */
    fun timeToX(time: Long): Float {
        if (!moment.isToday()) {
            val day = (time - moment.getLocalDay()) / 3600000.0f / 24
            return marginX + (width - marginX * 2) * day
        } else {
            val dayStart = TimeFormat.toLocalTime(TimeFormat.now(), moment.getTimeZone())
            val tomorrowStart = TimeFormat.dayStart(dayStart) + MILLISECONDS_PER_DAY
            val currentHours = TimeFormat.hoursOfDay(dayStart)
            val d2 = (time - dayStart) / 3600000.0f
            if (currentHours < 24 - visibleHours) {
                if (time >= tomorrowStart) return width + marginX * 2 + labelGap else
                    return marginX + d2 / (24 - currentHours) * (width - marginX * 2)
            } else {
                val pph = (width - marginX * 2) / visibleHours
                var x1 = marginX + (24 - currentHours) * pph
                if (x1 < maxOffset) {
                    x1 = maxOffset
                }
                val offset = if (!isFixedDay) width - marginX - (24 - currentHours) * pph else x1 - (24 - currentHours) * pph
                return if (time < tomorrowStart || !isFixedDay) {
                    offset + d2 * pph
                } else {
                    val pph2 = getPixelsPerHourFull()
                    // Matches xToTime's nextDayX. At 20:00 in the example, the next midnight has
                    // d2 = 4 and lands at 130 + 100 + 12 + 0 = 242.
                    x1 + 2 * marginX + labelGap + (d2 - (24 - currentHours)) * pph2
                }
            }
        }
    }



    /**
     * Releases the timer and motion hooks that init set up; the stage-bound listeners are detached
     * separately in doStageRemoved.
     */
    override fun doDispose() {
        if (!timeline.isDisposed()) {
            timeline.dispose()
        }

        tickTimer.onTick.remove(tickListener)
        tickTimer.stop()
        removeMotionListener()

    }

    override fun doStageAdded() {
        super.doStageAdded()
        val theme = requireStage().uiManager
        theme.getTicker().add(themeListener)

        // A new MidnightTicker is built on each stage add and disposed on removal. It is lateinit,
        // so doStageRemoved without an earlier doStageAdded throws.
        dateChangeMonitor = MidnightTicker(moment)
        dateChangeMonitor.onDayChange.add(dateListener)

        moment.onChange.add(momentListener)

        location.onChange.add(locationListener)

        if (DebugFlags.assertsEnabled) {
            TimeFormat.changeSignal.add(threadListener)
        }

        updateKeyListener()
        updateColors()
    }

    override fun doStageRemoved() {
        // Undoes every registration from doStageAdded, all before super.doStageRemoved runs.
        val theme = requireStage().uiManager
        theme.getTicker().remove(themeListener)
        if (keyListening2) {
            requireStage().keyEvent.remove(keyListener2)
            keyListening2 = false
        }
        dateChangeMonitor.onDayChange.remove(dateListener)
        dateChangeMonitor.dispose()
        moment.onChange.remove(momentListener)
        if (DebugFlags.assertsEnabled) {
            TimeFormat.changeSignal.remove(threadListener)
        }
        location.onChange.remove(locationListener)
        super.doStageRemoved()
    }

    /**
     * labelGap is set on every pass; everything else runs only when layout or size is dirty.
     * todayIndicator is placed before tomorrowIndicator because tomorrow's y is derived from
     * today's y, and maxOffset is set before timeToX reads it.
     */
    override fun doLayout() {
        super.doLayout()

        val density = requireStage().uiManager.dpiScale

        labelGap = (12 * density)

        if (layoutDirty || sizeDirty) {
            if (clipSprite != null) {
                DisplayUtils.setSize(clipSprite!!, width, height)
            }

            maxOffset = 80 * density
            val padding = 2 * density

            dayGrid.setWidth(width)
            dayGrid.validate()
            dayGrid.setX(0f)
            dayGrid.setY(floor(padding))

            todayIndicator.setAlpha(if (isWorldEnabled()) 1f else 0.5f)
            todayIndicator.setWidth(width)
            todayIndicator.validate()
            todayIndicator.setX(floor(0.0f))
            todayIndicator.setY(floor(height - todayIndicator.getHeight()))

            tomorrowIndicator.setWidth(width)
            tomorrowIndicator.apply()
            tomorrowIndicator.setX(floor(0.0f))
            tomorrowIndicator.setY(floor(
                    todayIndicator.getY() - tomorrowIndicator.getHeight()
                            + padding))

            val ms = moment.getLocalTimeMs()
            val dayStart = TimeFormat.toLocalTime(TimeFormat.now(), moment.getTimeZone())

            val hideWeather = limitHours != -1 && TimeFormat.daysBetween(ms, dayStart) >= limitHours
            var headWidth = width.toInt()

            separatorSkin.setVisible(false)
            tomorrowSkin.setVisible(moment.isToday() && isFixedDay)

            // layout of the next day part
            if (moment.isToday() && isFixedDay) {
                var weekendMask = weekendSprite
                if (weekendMask == null) {
                    weekendMask = createTickGrid()
                    weekendSprite = weekendMask
                    contentContainer.addChild(weekendMask)
                }
                weekendMask.setVisible(false)

                val tomorrowX = timeToX(TimeFormat.dayStart(dayStart) + MILLISECONDS_PER_DAY)
                headWidth = (tomorrowX - marginX - labelGap).toInt()
                weekendMask.setX(tomorrowX - marginX - labelGap / 2)
                weekendMask.setY(height)
                separatorSkin.setX(0f)
                DisplayUtils.setSize(separatorSkin, width, height)
                run {
                    tomorrowSkin.setVisible(tomorrowX - marginX < width)
                    tomorrowSkin.setX((tomorrowX - marginX).toInt().toFloat())
                    tomorrowSkin.setY(4 * density)
                    DisplayUtils.setSize(tomorrowSkin,
                            width - ((tomorrowX - marginX).toInt().toFloat()) + 32 * density,
                            height - (4 * density))
                }

            } else {
                if (weekendSprite != null) weekendSprite!!.setVisible(false)
            }
            DisplayUtils.setSize(todaySkin, headWidth.toFloat(), height)
            if (hideWeather) {
                if (lockButton == null) {
                    val button = createLockButton()
                    lockButton = button
                    addChild(button)
                }
                // Validated first so its width and height are current; it is then centred
                // horizontally and placed midway between the top and the bottom of
                // tomorrowIndicator.
                lockButton!!.validate()
                lockButton!!.setX(width / 2f - lockButton!!.getWidth() / 2f)
                lockButton!!.setY((tomorrowIndicator.getY() + tomorrowIndicator.getHeight()) / 2
                        - lockButton!!.getHeight() / 2)
            }

            if (lockButton != null) {
                lockButton!!.setVisible(hideWeather)
            }
            // Runs after the children are placed because updateDayMarker reads todayIndicator's y
            // and height.
            updateDayMarker()
            updateColors()
        }
    }

    private fun addMotionListener() {
        getOnMotion().add(motionListener)
    }

    private fun removeMotionListener() {
        getOnMotion().remove(motionListener)
    }

    override fun isFocusEnabled(): Boolean {
        return super.isFocusEnabled()
    }

    override fun getStyleName(): String {
        return styleId
    }

    /**
     * Mirrors around the bar's width only when validateDirection is set and the locale is
     * right-to-left; with width 400, x 130 becomes 270.
     */
    fun flipX(x: Float): Float {
        if (!validateDirection || !Localizer.isRtl) {
            return x
        }
        return width - x
    }


    /**
     * Invalidates the three children first so their layouts re-run together with this widget's.
     */
    override fun invalidateLayout() {
        dayGrid.invalidateLayout()
        tomorrowIndicator.invalidateLayout()
        todayIndicator.invalidateLayout()
        super.invalidateLayout()
    }

    /**
     * Does nothing when the value is unchanged; otherwise it passes the flag to the cursor,
     * refreshes todayIndicator and adds or removes the key listener.
     */
    override fun setFocusEnabled(b: Boolean) {
        if (isFocusEnabled() == b) return
        worldEnabledCache = b
        super.setFocusEnabled(b)
        timeline.setFocusEnabled(b)
        todayIndicator.invalidate()
        updateKeyListener()
    }

    /**
     * Pixels per hour for a full 24-hour day regardless of the moment; it sets the scale of the
     * tomorrow section.
     */
    private fun getPixelsPerHourFull(): Float {
        val w = width - marginX * 2
        val hours = 24
        return w / hours
    }

    fun setOffset(value: Int) {
        if (offset == value.toFloat()) return
        offset = value.toFloat()
        updateColors()
    }

    private fun onStyleChanged() {
        updateColors()
    }

    companion object {
        private const val MINUTE_LENGTH = 60000L
        private const val MILLISECONDS_PER_DAY = 86400000L
    }
}
