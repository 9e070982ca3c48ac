/*
 * Turns stage touch, scroll and scale events into landscape gestures. A single-pointer drag shifts
 * the moment's local time by its horizontal delta, with inertia continuing after release, while
 * scroll events pan the view and scale events zoom it around the gesture point. Shared flags
 * (touchStartPoint, dragging, locked, scrolling, scaling, detouchActive) decide which gesture owns
 * the current touch, and cancelGesture drops a pending drag or tap when scroll or scale takes
 * over. start() must run before any event or dispose(), because it creates the lateinit inertia
 * helper and delay timer and subscribes to the stage.
 */
package yo.lib.mp.gl.landscape.core

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import app.sound.DelayTimer
import app.state.Devices
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import app.locale.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.ScaleChangeEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.ui.InertiaScrollHelper

class LandscapeTouchController(private val nest: LandscapeContainer) {
    val stage = checkNotNull(nest.context.stage)
    val onDragStart = Signal<Any?>()
    val onDragStop = Signal<Any?>()
    val onScrollStart = Signal<Any?>()
    val onScrollMove = Signal<PixiEvent>()
    val onPinchEnd = Signal<Any?>()
    val onInteractingChanged = Signal<Any?>()
    val onAfterIdle = Signal<Event>()
    val onBeforeLive = Signal<Event>()
    /** A touch released with no drag, scroll, pinch or idle "detouch": listeners may mark it consumed. */
    val onTap = Signal<Event>()

    /**
     * Set on touch down inside the landscape and null otherwise; during a drag its x advances with
     * each move, so drag deltas are incremental.
     */
    var touchStartPoint: PointF2? = null
        private set

    private var touchTarget: DisplayObject? = null
    private var disposed = false
    private var ignoreTouch = false
    private var activePointerId = 0
    private var touchActive = false
    private var dragging = false
    private var singleTouch = false
    private var scrolling = false
    private var scaling = false
    private var interacting = false
    private lateinit var inertiaScrollHelper: InertiaScrollHelper
    private var startPending = false
    /**
     * Restarted at every touch down; a tick means the touch has been held, or has been gone, for
     * at least the double-tap timeout.
     */
    private lateinit var detouchTimer: DelayTimer
    private var detouchActive = false
    /**
     * Set when a touch lands during a hold, drag or lock, so that the next timer tick skips the
     * idle signal once.
     */
    private var flingPending = false
    private var locked = false
    val isInteracting: Boolean get() = interacting
    val isLocked: Boolean get() = locked

    /**
     * Type codes are 0 down, 1 up, 2 move, 3 reset, 5 idle and 6 secondary pointer change. Any
     * other code is ignored, including the -1 used when getType2 throws and the exception has been
     * recorded.
     */
    private val motionListener = object : EventListener<PixiEvent> {
        override fun onEvent(event: PixiEvent?) {
            if (disposed) return
            val event = checkNotNull(event)
            if (event.consumed) return
            var type: Int
            try {
                type = event.getType2()
            }
            catch (e: IllegalArgumentException) {
                CrashReporter.setStringKey("e", event.toString())
                CrashReporter.recordException(e)
                type = -1
            }
            when (type) {
                0 -> onTouchDown(event)
                1 -> onTouchUp(event)
                2 -> onTouchMove(event)
                3 -> reset()
                5 -> onIdleMotion(event)
                6 -> onSecondaryPointerChange(event)
            }
        }
    }
    /**
     * Each inertia step is fed through applyScroll, so a fling keeps shifting time after the
     * finger lifts.
     */
    private val inertiaListener: EventListener<InertiaScrollHelper.InertiaEvent> = object : EventListener<InertiaScrollHelper.InertiaEvent> {
        override fun onEvent(event: InertiaScrollHelper.InertiaEvent?) {
            val event = event!!
            applyScroll(event.delta)
        }
    }

    /**
     * Does nothing until the view has a default transform, which also applies to zoomAt.
     */
    private fun applyPan(dx: Float, dy: Float) {
        val view = nest.getLandscape().view
        if (view.defaultTransform == null) return
        view.panBy(dx, dy)
    }

    private fun zoomAt(pixelRatio: Float, screenX: Float, screenY: Float) {
        val view = nest.getLandscape().view
        if (view.defaultTransform == null) return
        // The ratio is relative, so a view scale of 2 with a clamped ratio of 1.1 gives 2.2.
        val newScale = view.scale * pixelRatio
        view.zoomAt(newScale, screenX, screenY)
    }

    /**
     * Any onBeforeLive listener can consume the event to veto the switch to live time.
     */
    private fun goLive() {
        if (ignoreTouch) return
        val event = Event()
        onBeforeLive.dispatch(event)
        if (event.consumed) return
        val model = nest.context.momentModel
        model.momentController.goLive()
    }

    private fun fireIdle() {
        val event = Event()
        onAfterIdle.dispatch(event)
    }

    private fun markPendingStart() {
        if (disposed) return
        startPending = true
    }

    /**
     * Cancels any pending gesture first, so the drag and pinch stop signals fire before the state
     * is cleared.
     */
    private fun reset() {
        if (touchStartPoint != null) {
            cancelGesture()
        }
        touchStartPoint = null
        touchActive = false
        locked = false
        dragging = false
        if (ignoreTouch) return
        inertiaScrollHelper.reset()
    }

    /**
     * Only events whose source target is the stage are used. Index 2 ends scrolling, and the pan
     * is skipped while a vertical lock or a drag owns the touch.
     */
    private val scrollListener = object : EventListener<ScrollEvent> {
        override fun onEvent(event: ScrollEvent?) {
            val event = event!!
            if (event.sourceEvent.currentTarget != stage) return
            if (disposed) return
            if (event.index == 2) {
                setScrolling(false)
                return
            }
            if (event.motionEvent.getSource() > 1 && !scrolling) setScrolling(true)
            if (!scrolling) return
            if (isLocked) return
            if (dragging) return
            if (!scrolling) setScrolling(true)
            if (touchStartPoint != null) {
                cancelGesture()
            }
            // Pans by the negated deltas.
            applyPan(-event.deltaX, -event.deltaY)
        }
    }

    /**
     * Index 1 starts scaling and index 2 ends it; the scaling flag updates even when a lock or
     * drag blocks the zoom itself.
     */
    private val scaleListener = object : EventListener<ScaleChangeEvent> {
        override fun onEvent(event: ScaleChangeEvent?) {
            if (disposed) return
            val event = event!!
            if (event.sourceEvent.currentTarget != stage) return
            when (event.index) {
                1 -> setScaling(true)
                2 -> setScaling(false)
            }
            if (isLocked) return
            if (dragging) return

            if (touchStartPoint != null) {
                cancelGesture()
            }
            // Each event's ratio is clamped per step, so 1.3 becomes 1.1 and 0.5 becomes 0.9.
            zoomAt(clampScale(event.pixelRatio), event.scaleX, event.scaleY)
        }
    }

    /**
     * Stops any running inertia, restarts the hold timer and decides whether this touch belongs to
     * the landscape.
     */
    private fun onTouchDown(event: PixiEvent) {
        touchActive = true
        ignoreTouch = false
        val type = event.getType2()
        val x = event.getFloatValue(type)
        val y = event.getFloatAxis(type)
        activePointerId = event.getIntAxis(0)
        touchStartPoint = PointF2(x, y)
        inertiaScrollHelper.stop()
        // A tick since the previous touch down marks this touch as a hold candidate; touching
        // during a hold, drag or lock instead sets flingPending.
        if (!detouchActive && !dragging && !locked) {
            detouchActive = detouchTimer.tickCount > 0
        } else {
            flingPending = true
            detouchActive = false
        }
        inertiaScrollHelper.onTouchDown(event)
        if (detouchActive) {
            stopInertia()
        }
        detouchTimer.reset()
        detouchTimer.start()
        // A touch that hits an object outside the landscape is ignored until the next down; a
        // touch that hits nothing is still handled.
        touchTarget = stage.interaction.pickTarget(x, y)
        if (touchTarget != null) {
            if (!DisplayUtils.contains(nest, touchTarget!!)) {
                touchStartPoint = null
                ignoreTouch = true
                return
            }
        }
        touchStartPoint = PointF2(x, y)
    }

    /**
     * Holds are not dragged. getIntValue maps the tracked pointer id to an index, and -1 means
     * that pointer is absent from this event.
     */
    private fun onTouchMove(event: PixiEvent) {
        if (ignoreTouch) return
        if (detouchActive) return
        val index = event.getIntValue(activePointerId)
        if (index == -1) return
        // An index past the pointer count is recorded and the move is skipped rather than thrown.
        if (index >= event.getSource()) {
            CrashReporter.setIntKey("index", index)
            CrashReporter.setIntKey("pointerCount", event.getSource())
            CrashReporter.setIntKey("activePointerId", activePointerId)
            val e = IllegalStateException("unexpected pointer index")
            CrashReporter.recordException(e)
            return
        }
        var x: Float
        var y: Float
        try {
            x = event.getFloatValue(index)
            y = event.getFloatAxis(index)
        }
        catch (e: Exception) {
            // Debug builds rethrow; otherwise the move is dropped.
            if (DebugFlags.enabled) {
                throw RuntimeException(
                    """
    2, unexpected pointer index, index=${index}, pointerCount=${event.getSource()}, e2...
    ${e.stackTraceToString()}
    """.trimIndent()
                )
            }
            return
        }
        // Only one pointer, whose id at index 0 is 0, drives the drag.
        singleTouch = event.getSource() == 1 && event.getIntAxis(0) == 0
        if (singleTouch) {
            onDragMove(event, x, y)
        }
    }

    /**
     * When the tracked pointer lifts, tracking moves to the other pointer (index 0 becomes 1 and 1
     * becomes 0) and the start point is rebased on it, so the drag does not jump.
     */
    private fun onSecondaryPointerChange(event: PixiEvent) {
        if (ignoreTouch) return
        val actionIndex = event.getActionCode()
        val startPoint = touchStartPoint
        if (startPoint == null) return
        val pointerId = event.getIntAxis(actionIndex)
        if (activePointerId == pointerId && event.getSource() != 0) {
            val remainingIndex = if (actionIndex == 0) 1 else 0
            startPoint.x = event.getFloatValue(remainingIndex)
            startPoint.y = event.getFloatAxis(remainingIndex)
            activePointerId = event.getIntAxis(remainingIndex)
        }
    }

    private fun onTouchUp(event: PixiEvent) {
        if (ignoreTouch) return
        // Computed before any flag is cleared: a tap needs a live start point and no drag, lock,
        // scroll, scale or hold.
        val isTap = touchStartPoint != null && !dragging && !locked && !scrolling && !scaling && !detouchActive
        inertiaScrollHelper.onTouchUp()
        if (scrolling) {
            event.setDefaultPrevented(true)
            setScrolling(false)
        }
        touchActive = false
        if (scaling) {
            event.setDefaultPrevented(true)
        }
        touchStartPoint = null
        val wasDragging = dragging
        // Inertia is released only after a real drag, which lets the fling continue through
        // inertiaListener.
        if (wasDragging) {
            inertiaScrollHelper.release()
            dragging = false
        }
        val wasLocked = locked
        if (wasLocked) {
            locked = false
        }
        // A hold whose timer ticked before release switches the moment to live time.
        if (detouchActive) {
            if (detouchTimer.tickCount > 0) {
                detouchTimer.stop()
                goLive()
            }
            detouchActive = false
        }
        touchStartPoint = null
        // Signals fire after the state is cleared, so listeners see the released state.
        if (wasDragging) onDragStop.dispatch(null)
        if (wasLocked) {
            locked = false
            onPinchEnd.dispatch(null)
        }
        if (isTap) onTap.dispatch(Event())
    }

    private fun applyScroll(delta: Float) {
        if (ignoreTouch) return
        // The sign is flipped for right-to-left locales.
        shiftMoment(if (Localizer.isRtl) -delta else delta)
    }

    /**
     * The drag-or-lock decision is made once per touch. Dragging follows the event's
     * propagation-stopped flag, and locked is set when the finger moves down past the touch slop;
     * for example, with a slop of 8 and a start y of 100, a y of 110 locks. Either outcome stops
     * the hold timer.
     */
    private fun onDragMove(event: PixiEvent, x: Float, y: Float) {
        val startPoint = touchStartPoint
        var madeDragging = false
        var madeLocked = false
        if (startPoint != null && !dragging && !locked) {
            dragging = event.isPropagationStopped()
            madeLocked = y - startPoint.y > Devices.getTouchSlop()
            locked = madeLocked
            madeDragging = dragging
            if (dragging || locked) {
                detouchTimer.stop()
            }
        }
        if (dragging) {
            // With a start x of 100 and a move to 120, the delta is 20, and the start x becomes
            // 120 for the next move.
            val delta = x - checkNotNull(startPoint).x
            startPoint.x = x
            applyScroll(delta)
            inertiaScrollHelper.onDragMove(event)
        }
        val lockedNow = locked
        if (startPoint == null) return
        // The start signals fire only on the move that set the flag; onScrollMove repeats on every
        // locked move.
        if (madeDragging) onDragStart.dispatch(null)
        if (madeLocked) {
            onScrollStart.dispatch(null)
        }
        if (lockedNow) onScrollMove.dispatch(event)
    }

    private fun setScrolling(value: Boolean) {
        if (scrolling == value) return
        scrolling = value
        updateInteracting()
    }

    private fun setScaling(value: Boolean) {
        if (scaling == value) return
        scaling = value
        updateInteracting()
    }

    /**
     * With a delta of 20 and a density of 2 the shift is 10 × 18,000,000 ms, which is 50 hours
     * later.
     */
    private fun shiftMoment(delta: Float) {
        val momentController = nest.context.momentModel.momentController
        // 5 hours per unit of scaled drag distance
        val shift = (delta / Devices.density * (3600000L * 5f).toLong()).toLong()
        val futureTime = momentController.moment.getLocalTimeMs() + shift
        momentController.instantLocalTimeMs = futureTime
    }

    /**
     * Interacting is true while either scrolling or scaling; when it ends, landscape info is
     * published before listeners are told.
     */
    private fun updateInteracting() {
        val isInteracting = scrolling || scaling
        if (interacting == isInteracting) return
        interacting = isInteracting
        if (!isInteracting) {
            nest.publishLandscapeInfo()
        }
        onInteractingChanged.dispatch(null)
    }

    private fun cancelGesture() {
        touchStartPoint = null
        touchActive = false
        onDragStop.dispatch(null)
        if (locked) {
            locked = false
            onPinchEnd.dispatch(null)
        }
        if (dragging) {
            dragging = false
            onDragStop.dispatch(null)
        }
    }

    private fun clampScale(value: Float): Float {
        val minScale = 0.9f
        val maxScale = 1.1f
        return when {
            value < minScale -> minScale
            value > maxScale -> maxScale
            else -> value
        }
    }
    private fun onIdleTimeout() {
    }

    private fun onIdleMotion(event: PixiEvent) {
    }

    /**
     * A tick that consumes flingPending is skipped; otherwise idle fires only when no finger is
     * down.
     */
    private val detouchListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (flingPending) {
                flingPending = false
                return
            }
            if (touchActive) return
            fireIdle()
        }
    }

    fun start() {
        inertiaScrollHelper = InertiaScrollHelper()
        inertiaScrollHelper.events.addListener(inertiaListener)
        detouchTimer = DelayTimer(Devices.getDoubleTapTimeout(), 1)
        detouchTimer.onTick.addListener(detouchListener)
        stage.onMotion.addListener(motionListener)
        stage.onScroll.addListener(scrollListener)
        stage.onScaleChange.addListener(scaleListener)
        // markPendingStart does nothing once disposed.
        App.mainThread.post { markPendingStart() }
    }

    /**
     * Motion, scroll and scale listeners check disposed first, so events already queued return
     * early.
     */
    fun dispose() {
        disposed = true
        inertiaScrollHelper.events.removeListener(inertiaListener)
        inertiaScrollHelper.dispose()
        stage.onScroll.removeListener(scrollListener)
        stage.onScaleChange.removeListener(scaleListener)
        stage.onMotion.removeListener(motionListener)
        detouchTimer.dispose()

        App.mainThread.post {
            onIdleTimeout()
        }
    }

    fun stopInertia() {
        inertiaScrollHelper.stop()
    }
}
