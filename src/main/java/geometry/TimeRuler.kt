/*
 * Lays out hour labels, a now line and an optional background stripe along a time bar. Labels come
 * from a pool of children named "txt_N": each pass resets labelsUsed, obtainLabel reuses or
 * creates the next label, and hideUnusedLabels hides the remainder. When the bar's moment is
 * today, doLayout uses layoutDayMarks, plus layoutTomorrowLabel for a fixed-day bar. On any other
 * day it uses evenly spaced layoutHourLabels, then refreshes the now line and stripe colour.
 * Location deltas, day changes, a minute timer and, with asserts enabled, format-setting changes
 * all lead to invalidateLayout, and doDispose detaches them.
 */
package geometry

import app.common.DebugFlags
import app.common.Log2
import app.locale.Localizer
import app.sound.DelayTimer
import app.sound.MidnightTicker
import time.TimeFormatSettings
import app.sound.TimeFormat
import app.state.Devices
import app.ui.UiControl
import font.FontStyleFactory
import font.TextField
import font.TextStyle
import kotlin.math.abs
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiSizedDisplayObject
import yo.lib.mp.model.location.LocationDelta

class TimeRuler(private val timeBar: HudWidget): UiControl() {
    lateinit var fontStyle: TextStyle
    /**
     * Only deltas flagged all cause a relayout; other location changes are ignored.
     */
    private val deltaListener = EventListener<Event> { event ->
        val d = (event as DeltaEvent).delta as LocationDelta
        if (d.all) {
            invalidateLayout()
        }
    }
    /**
     * Defers invalidateLayout through the thread controller's post instead of calling it inside
     * the settings callback.
     */
    private val refreshListener = EventListener<Event> {
        getThreadController().post {
            invalidateLayout()
        }
    }
    private val timerListener = EventListener<Event> {
        markDirty()
    }
    private val timeChangeListener = EventListener<Any?> {
        invalidateLayout()
    }
    /**
     * Set by markDirty so that doLayout refreshes the now line even when neither layout nor size
     * is invalid.
     */
    private var dirty = false
    private val colorListener = EventListener<Event> {
        updateStripeColor()
    }
    /**
     * The optional background, added at index 0 by setStripe so it draws beneath the labels.
     * updateStripeColor requires it, and so does updateNowLine whenever the line is shown.
     */
    private var stripe: PixiSizedDisplayObject? = null
    private var labelsUsed = 0
    private var ticksUsed = 0
    /**
     * 1 for left-to-right and -1 for RTL, set on each doLayout. It flips the half-width offset so
     * that labels stay centred on their x after flipX.
     */
    private var direction = 1
    private val nowLine = ColorQuad()
    val labels = DisplayContainer()
    private val ticks = DisplayContainer()
    private val midnightTicker: MidnightTicker
    private val minuteTimer: DelayTimer

    init {
        name = "timeLayer"
        addChild(this.nowLine)
        addChild(this.labels)
        addChild(this.ticks)
        this.timeBar.location.onChange.add(deltaListener)
        this.midnightTicker = MidnightTicker(this.timeBar.moment)
        this.midnightTicker.onDayChange.add(this.timeChangeListener)
        if (DebugFlags.assertsEnabled) {
            TimeFormatSettings.onChange.add(this.refreshListener)
        }
        this.minuteTimer = DelayTimer(60000L)
        this.minuteTimer.onTick.add(this.timerListener)
        // The minute timer runs only if the moment is live at construction; updateTimer is called
        // only here.
        updateTimer()
        this.markDirty()
    }

    private fun hideUnusedLabels() {
        // Hides pooled labels from the first unused index onward; they stay as children for reuse.
        for (i in labelsUsed until labels.children.size) {
            val label = labels.getChildAt(i)
            if (label.isVisible()) {
                label.setVisible(false)
            }
        }
        for (i in ticksUsed until ticks.children.size) {
            val dot = ticks.getChildAt(i)
            if (dot.isVisible()) {
                dot.setVisible(false)
            }
        }
    }

    private fun layoutHourLabels() {
        val sceneContext = TimeFormatSettings.getDefault()
        val dayStart = timeBar.moment.getLocalDay()
        // 5 marks on phones or in portrait, otherwise 9, spaced over the day in lastIndex equal
        // steps. For example, 9 marks fall every 3 hours (0, 3, …, 24) and 5 marks every 6 hours.
        val marks = if (Devices.isPhone() || !requireStage().isLandscape()) 5 else  9
        val lastIndex = marks - 1
        for (i in 0 until marks) {
            val time = dayStart + 3600000L * 24 * i / lastIndex
            var text = sceneContext.formatTime(time)
            // The last mark is the day's end. It is placed at one second earlier so timeToX maps
            // it inside the day, and in 24-hour format its text becomes "24:00".
            if (i == lastIndex) {
                val time2 = time - 1000
                if (sceneContext.is24HourClock())
                    text = "24:00"
                val x = timeBar.timeToX(time2)
                val label = obtainLabel()
                label.setText(text)
                label.setX(timeBar.flipX(x - direction * label.getWidth() / 2).toFloat())
                label.setY(0f)
            } else {
                val x = timeBar.timeToX(time)
                val label = obtainLabel()
                label.setText(text)
                label.setX(timeBar.flipX(x - direction * label.getWidth() / 2).toFloat())
                label.setY(0f)
            }
        }
    }

    private fun layoutTimeLabels() {
        val fullDay = timeBar.moment.isToday()
        labelsUsed = 0
        ticksUsed = 0
        if (fullDay) {
            layoutDayMarks()
            if (timeBar.isFixedDay) {
                layoutTomorrowLabel()
            }
        } else {
            layoutHourLabels()
        }
        hideUnusedLabels()
    }

    private fun layoutDayMarks() {
        val dp = this.requireStage().uiManager.dpiScale
        val sceneContext = TimeFormatSettings.getDefault()
        // Despite its name, this holds the current time in the moment's zone; x below is the
        // current-time position that labels must avoid.
        val dayStartUtc = TimeFormat.toLocalTime(TimeFormat.now(), timeBar.moment.getTimeZone())
        val dayStart = TimeFormat.dayStart(dayStartUtc)
        val stripeMarginX = 40 * dp
        if (stripe != null) {
            stripe!!.setX(timeBar.marginX - stripeMarginX.toFloat())
            stripe!!.setY(0f)
            // The stripe extends 40 dp past timeBar.marginX on each side and is 0.5 dp shorter
            // than the ruler.
            stripe!!.setSize(getWidth() - (2 * timeBar.marginX).toFloat() + 2 * stripeMarginX, getHeight() - 0.5f * dp)
        }
        val labelWidth = if (Devices.isPhone()) 12 * dp else 100 * dp
        val labelH = 30 * dp
        val availableLeft = labelWidth / 2
        var label: TextField
        val x = timeBar.timeToX(dayStartUtc)
        // label at the end of the day
        label = obtainLabel()
        val endOfDay = dayStart + 24 * 3600000L
        var labelX = timeBar.timeToX(endOfDay - 1000)
        // The end-of-day label shows only when it is more than labelH (30 dp) away from the
        // current-time x.
        var tooltipVisible = abs(x - labelX) > labelH
        label.setVisible(tooltipVisible)
        if (tooltipVisible) {
            label.setText(if (sceneContext.is24HourClock()) "24:00" else "12 am")
            label.setX(timeBar.flipX(labelX - direction * labelH / 2f).toFloat())
        }
        // availableRight tracks the left edge of the last slot to the right. The loop walks from
        // hour 23 down toward 0.
        var availableRight = labelX - labelH / 2f
        val padding = 18 * dp
        // hour labels are placed from right to left
        for (i in 1 .. 24) {
            val hour = 24 - i
            val hourMs = dayStart + hour * 3600000L
            labelX = timeBar.timeToX(hourMs)
            // Stops once a label's left edge would pass availableLeft, which is half of
            // labelWidth.
            if (labelX - labelH / 2 < availableLeft) {
                break
            }
            // A slot is taken only if the label plus labelWidth (12 dp on phones, 100 dp
            // elsewhere) still fits left of availableRight.
            if (labelX + labelH / 2 + labelWidth < availableRight) {
                val nextRight = labelX - labelH / 2f
                label = obtainLabel()
                var text = sceneContext.formatTime(hourMs)
                if (hourMs == endOfDay && sceneContext.is24HourClock()) {
                    text = "24:00"
                }
                label.setText(text)
                // The label is shown only if its distance from the current time exceeds half its
                // width plus 9 dp, so it does not cover the current-time point.
                tooltipVisible = abs(x - labelX) > label.getWidth() / 2 + padding / 2
                if (!tooltipVisible) {
                    // too close to the current time, try the following hour
                    val altHourMs = hourMs + 3600000L
                    label.setText(sceneContext.formatTime(altHourMs))
                    labelX = timeBar.timeToX(altHourMs)
                    tooltipVisible = abs(x - labelX) > label.getWidth() / 2 + padding / 2 && labelH / 2 + labelX < availableRight
                }
                label.setVisible(tooltipVisible)
                if (tooltipVisible) {
                    label.setX(timeBar.flipX(labelX - direction * label.getWidth() / 2).toFloat())
                    label.setY(0f)
                }
                // The next bound is the original hour's left edge, even if this label was hidden
                // or moved.
                availableRight = nextRight
            }
        }
    }

    private fun layoutTomorrowLabel() {
        val dp = this.requireStage().uiManager.dpiScale
        val sceneContext = TimeFormatSettings.getDefault()
        val dayStartUtc = TimeFormat.toLocalTime(TimeFormat.now(), timeBar.moment.getTimeZone())
        val startHours = TimeFormat.hoursOfDay(dayStartUtc)
        val dayStart = TimeFormat.dayStart(dayStartUtc)
        val startOfDay = dayStart.toDouble() + 24 * 3600000L
        // Tomorrow's labels appear only when the current hour is at least 24 minus
        // timeBar.visibleHours; for example, with 8 they appear from hour 16 on.
        val nextDayStartOffset = 24 - timeBar.visibleHours
        if (startHours < nextDayStartOffset) {
            return
        }

        var labelW = 12 * dp
        var labelH = 30 * dp
        // The "Tomorrow" label starts at the next midnight's x, minus marginX, plus 3 dp (labelW /
        // 4).
        var prevX = timeBar.timeToX(startOfDay.toLong()) - timeBar.marginX + labelW / 4
        val weekDayLabel = obtainLabel()

        weekDayLabel.setText(Localizer.translate("Tomorrow"))
        weekDayLabel.setX(prevX.toFloat())
        // prevX becomes the right edge of the "Tomorrow" label. Hour labels are skipped while x −
        // 15 dp would not pass it.
        prevX = weekDayLabel.getX() + weekDayLabel.getWidth()
        val rightEdge = getWidth()
        for (i in 0..23) {
            val hourStart = startOfDay + 3600000L * i
            val x = timeBar.timeToX(hourStart.toLong())
            if (x > rightEdge) {
                break
            }
            if (x - labelH / 2 <= prevX) {
                continue
            }
            val label = obtainLabel()
            label.setText(sceneContext.formatTime(hourStart.toLong()))
            label.setX(timeBar.flipX(x - direction * label.getWidth() / 2).toFloat())
            // After a label is placed, prevX moves to that label's left edge plus 42 dp (labelH +
            // labelW), which spaces out later hours.
            prevX = x - label.getWidth() / 2
            label.setY(0f)
            prevX += labelH + labelW
        }
    }

    private fun obtainLabel(): TextField {
        // A label's identity is its pool index, so the same TextField serves index N on every
        // pass. Alpha and visibility are reset because a previous pass may have hidden it.
        val name = "txt_" + labelsUsed
        var label = labels.getChildByNameOrNull(name) as TextField?
        if (label == null) {
            label = FontStyleFactory.create(fontStyle)
            label.name = name
            labels.addChild(label)
        }
        label.setAlpha(0.9f)
        label.setVisible(true)
        labelsUsed += 1
        return label
    }

    private fun updateStripeColor() {
        var color = 0xffffff
        var alpha = 0f
        // The stripe is transparent white unless the time bar has focus, in which case it is
        // opaque in "focusColor".
        if (timeBar.hasFocus()) {
            color = requireStage().uiManager.getColor("focusColor")
            alpha = 1f
        }
        val stripe = stripe ?: error("Required value was null.")
        stripe.setColor(color)
        stripe.setAlpha(alpha)
    }

    private fun updateNowLine() {
        val thisNow = timeBar.moment.getLocalTimeMs()
        val dayStart = TimeFormat.toLocalTime(TimeFormat.now(), timeBar.moment.getTimeZone())
        // The line shows when the moment falls on the same local day as the current time and the
        // moment is not live or the world is disabled. It is drawn at the current-time x, 6 dp
        // wide and 1 dp shorter than the stripe.
        val showold = TimeFormat.daysBetween(dayStart, thisNow) == 0L && (!timeBar.moment.isLive() || !timeBar.isWorldEnabled())
        nowLine.setVisible(showold)
        if (showold) {
            val theme = requireStage().uiManager
            val px = theme.dpiScale
            val color = theme.getColor("minorColor")
            val alpha = theme.getAlpha("alpha")
            nowLine.setColor(color)
            nowLine.setAlpha(alpha)
            val x = timeBar.timeToX(dayStart)
            nowLine.setX(timeBar.flipX(x - direction * nowLine.getWidth() / 2).toFloat())
            nowLine.setY(0f)
            nowLine.setWidth(6 * px)
            val stripe = stripe ?: error("Required value was null.")
            nowLine.setHeight(stripe.getHeight() - 1 * px)
        }
    }

    private fun updateTimer() {
        if (timeBar.moment.isLive()) {
            this.minuteTimer.start()
        } else {
            this.minuteTimer.stop()
        }
    }

    /**
     * Forces the now line to refresh on the next layout pass.
     */
    fun markDirty() {
        this.dirty = true
        invalidateLayout()
    }

    /**
     * Only the first stripe is accepted; later calls are logged and ignored.
     */
    fun setStripe(s: PixiSizedDisplayObject) {
        if (this.stripe != null) {
            Log2.logSevere("stripe already set")
            return
        }
        addChildAt(s, 0)
        this.stripe = s
        invalidateLayout()
    }

    /**
     * Detaches every subscription made in init and stops the timer. The ticker listener is removed
     * separately in doStageRemoved.
     */
    override fun doDispose() {
        this.timeBar.location.onChange.remove(deltaListener)
        this.midnightTicker.onDayChange.remove(this.timeChangeListener)
        this.midnightTicker.dispose()
        if (DebugFlags.assertsEnabled) {
            TimeFormatSettings.onChange.remove(this.refreshListener)
        }
        this.minuteTimer.onTick.remove(this.timerListener)
        this.minuteTimer.stop()
    }

    override fun doLayout() {
        direction = if (Localizer.isRtl) -1 else 1
        // Labels are rebuilt only on layout or size invalidation; the now line also refreshes when
        // dirty is set.
        if (layoutDirty || sizeDirty) {
            layoutTimeLabels()
        }
        if (layoutDirty || sizeDirty || dirty) {
            updateNowLine()
        }
        if (stripe == null) {
            return
        }
        this.updateStripeColor()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Re-applies the stripe colour on each ticker event so that focus changes appear.
        // updateStripeColor needs the stripe, so setStripe should be called before the ruler is
        // attached.
        requireStage().uiManager.getTicker().add(this.colorListener)
    }

    override fun doStageRemoved() {
        this.requireStage().uiManager.getTicker().remove(this.colorListener)
        super.doStageRemoved()
    }

    companion object
}
