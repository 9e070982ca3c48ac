/*
 * Wraps one display object in an actor whose world position (x, y, z) is turned into screen
 * position and scale by an optional projector, and which keeps itself ordered by depth among its
 * siblings. A clock controller drives tick, which forwards time to the current script while the
 * actor plays. Scripts run one at a time, with at most one queued script that starts at a control
 * point or when the current one finishes without being cancelled. Pointer events record press and
 * drag state, may start a drag script from a factory, and end in a tap when a release comes
 * without dragging.
 */
package rs.lib.mp.gl.actor

import app.sound.ClockController
import app.state.Devices
import app.common.Log2
import app.gl.Projection2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.SegmentFrame
import rs.lib.mp.script.Script

/**
 * The content passed in must be non-null; it becomes this container's child only while the actor
 * is added, and is removed again in doRemoved.
 */
open class Dob(content: DisplayObject?) : DisplayContainer() {
    private var locationTransform: ActorUtils? = null
    private var _scaleX = 1f
    private var _scaleY = 1f
    @JvmField
    var autodispose = false
    var ax = 0f
    var createDragScript: ((Dob) -> DragScript)? = null
    var dragStartPoint: PointF2? = null
        /**
         * Private so that press state changes only through doMotion; each real change fires
         * onPressChange.
         */
        private set(value) {
            if (field == value) return
            field = value
            onPressChange.dispatch()
        }
    var isFlipX = false
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
            onFlipX.dispatch(null)
        }

    /**
     * [isFlipX] under the name the airport's screenshot sets.
     */
    var flipX: Boolean
        @JvmName("flipXValue") get() = isFlipX
        @JvmName("assignFlipX") set(value) {
            isFlipX = value
        }
    private var dragScript: DragScript? = null
    var height = 0f
    var hitRectView: SegmentFrame? = null
    var isHitRectVisible = false
        set(value) {
            if (field != value) {
                field = value
                updateHitRectView()
            }
        }
    var isHorizontalDragged = false
    var isIdle = false
    open var isPlay = true
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                ticker?.onTick?.addListener(onTickerTick)
            } else {
                ticker?.onTick?.removeListener(onTickerTick)
            }
            updateScriptPlay()
            if (!isAddingToStage) {
                doPlayChange(value)
            }
        }

    open var isPlaySimulation = false

    var isVerticalDragged = false
    var isZOrderUpdateEnabled = false
        /**
         * The setter is renamed for the JVM so it does not clash with the explicit
         * setZOrderUpdateEnabled function below.
         */
        @JvmName("setIsZOrderUpdateEnabled") set

    /** isZOrderUpdateEnabled under the names the village's creatures use. */
    var zOrderUpdateEnabled: Boolean
        @JvmName("zOrderUpdateEnabledValue") get() = isZOrderUpdateEnabled
        @JvmName("setZOrderUpdateEnabledValue") set(value) {
            isZOrderUpdateEnabled = value
        }

    fun setZOrderUpdateEnabled(value: Boolean) {
        isZOrderUpdateEnabled = value
    }
    private var nextScript: Script? = null
    var projector: Projection2? = null
    var script: Script? = null
        set(value) {
            if (field == value) return
            val old = field
            old?.onFinishSignal?.removeListener(onScriptFinish)
            field = value
            value?.onFinishSignal?.addListener(onScriptFinish)
            updateScriptPlay()
        }
    var targetVx = 0f
    var ticker: ClockController? = null
        set(value) {
            if (field == value) return
            val old = field
            old?.onTick?.removeListener(onTickerTick)
            field = value
            value?.let { theValue ->
                if (isPlay) theValue.onTick.addListener(onTickerTick)
            }
        }

    @JvmField
    var toHoldOnPress = false
    @JvmField
    var vx = 0f
    @JvmField
    var vy = 0f
    @JvmField
    var vz = 0f
    var width = 0f
    var worldX = 0f
        set(value) {
            // The NaN check makes a NaN value always reassign and reproject, since NaN never
            // compares equal. Y uses the projector at the current worldZ.
            if (field.isNaN() || field != value) {
                field = value
                val theProjector = projector
                if (theProjector != null) {
                    setDobX(theProjector.projectX(worldX, worldZ))
                } else {
                    setDobX(value)
                }
            }
        }
    var worldY = 0f
        set(value) {
            if (field.isNaN() || field != value) {
                field = value
                val theProjector = projector
                if (theProjector != null) {
                    setDobY(theProjector.projectY(worldY, worldZ))
                } else {
                    setDobY(value)
                }
            }
        }
    var worldZ = 0f
        set(value) {
            // Without a projector, depth does not move the object on screen; it only changes
            // stacking (when enabled) and the zoom part of the scale.
            if (field.isNaN() || field != value) {
                field = value
                val theProjector = projector
                if (theProjector != null) {
                    setDobX(theProjector.projectX(worldX, worldZ))
                    setDobY(theProjector.projectY(worldY, worldZ))
                }
                if (isZOrderUpdateEnabled) {
                    updateZOrder()
                }
                updateDobScale()
            }
        }

    @JvmField
    var onControlPoint = Signal<Event>()
    @JvmField
    val onExit = Signal<ActorEvent>()
    @JvmField
    var onFlipX = Signal<Event>()
    @JvmField
    var onPressChange = Signal<Any>()
    @JvmField
    var onTap = Signal<PixiEvent>()
    @JvmField
    var toDisposeOnExit: Boolean = true
    @JvmField
    var content: DisplayObject

    @JvmField
    var onDisposed: Signal<ActorEvent>

    init {
        // A null content fails construction at once, so content is never null afterwards.
        val dobValue = content ?: throw RuntimeException("dob is null")
        this.content = dobValue
        onControlPoint = Signal()
        onDisposed = Signal()
    }

    /**
     * Content, the hit-rect view and stacking are set up before the superclass handling; the
     * projector listener is attached last and is detached in doRemoved.
     */
    protected override fun doAdded() {
        val theContent = content
        addChild(theContent)
        updateHitRectView()
        if (isZOrderUpdateEnabled) {
            updateZOrder()
        }
        super.doAdded()
        projector?.changed?.addListener(onYProjectionChange)
    }

    protected override fun doDispose() {
        // Setting ticker to null detaches the tick listener, and clearing script detaches the
        // finish listener, so nothing calls back into this actor after disposal. Listeners of
        // onDisposed still run after that.
        if (ticker != null) {
            ticker = null
        }
        if (nextScript != null) {
            nextScript = null
        }
        if (script != null) {
            if (script?.isRunning == true) {
                script?.cancel()
            }
            script = null
        }
        val e = ActorEvent("disposed", this)
        onDisposed.dispatch(e)
    }


    protected override fun doMotion(event: PixiEvent) {
        // Bubbling is on for every event; tap turns it off for the release that becomes a tap.
        event.bubbles = true
        if (event.isDownEvent()) {
            // A press resets both drag flags. A drag script is made only when none is alive, and
            // its finish callback clears the slot so the next press can make another.
            dragStartPoint = PointF2(event.getX(), event.getY())
            isHorizontalDragged = false
            isVerticalDragged = false
            if (dragScript == null) {
                val theCreateDragScript = createDragScript
                if (theCreateDragScript != null) {
                    val theDragScript = theCreateDragScript(this)
                    theDragScript.onFinishCallbackFun = {
                        dragScript = null

                    }
                    dragScript = theDragScript
                    theDragScript.start()
                }
            }
        } else if (event.isMoveEvent()) {
            // Drag flags only accumulate between press and release: a move whose propagation was
            // stopped marks horizontal drag, and an immediately stopped move marks vertical drag.
            isHorizontalDragged = isHorizontalDragged || event.isPropagationStopped()
            isVerticalDragged = isVerticalDragged || event.isImmediatelyStopped()
        } else if (event.isReleaseEvent()) {
            dragStartPoint = null
        }
        updateScriptPlay()

        val theScript = script

        if (theScript is DragScript) {
            theScript.motion(event)
        }

        // A release counts as a tap only if no move during this press set either drag flag.
        if (event.isReleaseEvent() && !isDragged) {
            this.tap(event)
        }
    }

    protected override fun doRemoved() {
        if (content.parent != null) {
            removeChild(content)
        }
        val theProjector = projector
        if (theProjector != null) {
            theProjector.changed?.removeListener(onYProjectionChange)
        }
        super.doRemoved()
    }

    protected override fun doStageRemoved() {
        super.doStageRemoved()
        // An actor marked autodispose is disposed as soon as it leaves the stage, unless it is
        // already disposed.
        if (autodispose && !isDisposed) {
            dispose()
        }
    }

    fun exited() {
        // The subclass hook runs before onExit listeners, and disposal, if wanted, comes after
        // both.
        doExited()
        val e = ActorEvent(EVENT_EXIT, this)
        onExit.dispatch(e)
        if (toDisposeOnExit && !isDisposed) {
            dispose()
        }
    }

    fun reflectZ() {
        updateZOrder()
        updateDobScale()
    }

    /**
     * Queues s behind a running script unless the actor is idle; see the private runScript.
     */
    fun runNextScript(s: Script) {
        runScript(s, true)
    }

    fun runScript(s: Script) {
        // Only this entry point copies isPlaySimulation onto the script before it is run.
        s.isPlaySimulation = isPlaySimulation
        runScript(s, false)
    }

    override fun setScale(f: Float) {
        // The requested scale is kept apart from the applied scale, which updateDobScale derives
        // by adding the zoom factor and the mirror sign.
        _scaleY = f
        _scaleX = f
        updateDobScale()
    }

    override fun setScaleX(f: Float) {
        _scaleX = f
        updateDobScale()
    }

    override fun setScaleY(f: Float) {
        _scaleY = f
        updateDobScale()
    }

    var screenX: Float
        get() = super.getX()
        set(x) {
            // Converts a screen coordinate back to world units at the current depth; the worldX
            // setter then projects it again.
            val theProjector = projector
            if (theProjector != null) {
                worldX = theProjector.toLocalX(x, worldZ)
            } else worldX = x
        }

    var screenY: Float
        get() = super.getY()
        set(y) {
            val theProjector = projector
            if (theProjector != null) {
                worldY = theProjector.toLocalY(y, worldZ)
            } else worldY = y
        }

    // Moves this object among its visible siblings so that they stay ordered by z.
    fun updateZOrder() {
        // Higher worldZ ends at a lower child index. Scanning down from its own index, the actor
        // moves below each visible sibling with smaller z until one is not smaller; scanning up,
        // it moves above each with larger z. Siblings that are not Dob and have a NaN pseudo-z are
        // skipped. Example: sibling z values [5, 3, 8] with this actor at index 2, z 8; the
        // downward scan passes 3 and 5, so i = 0 and the actor moves to the front of the list.
        val theParent = parent ?: return
        val n = theParent.children.indexOf(this)
        if (n == -1) {
            Log2.error("child is not inside parent")
        }
        var n1 = n
        var i = n1
        while ((n1--) != 0) {
            val sibling = theParent.getChildAt(n1)
            if (!sibling.isVisible) continue
            val otherLocalZ = when (sibling) {
                is Dob -> sibling.worldZ
                else -> {
                    if (sibling.getPseudoZ().isNaN()) continue
                    sibling.getPseudoZ()
                }
            }
            if (worldZ > otherLocalZ) {
                i = n1
            } else {
                break
            }
        }
        val last = theParent.children.size - 1
        n1 = n
        while (true) {
            if (n1 == last) break
            n1++
            val sibling = theParent.getChildAt(n1)
            if (!sibling.isVisible) continue
            val otherLocalZ = when (sibling) {
                is Dob -> sibling.worldZ
                else -> {
                    if (sibling.getPseudoZ().isNaN()) continue
                    sibling.getPseudoZ()
                }
            }
            if (worldZ < otherLocalZ) {
                i = n1
            } else {
                break
            }
        }
        if (n != i) {
            theParent.addChildAt(this, i)
        }
    }

    override fun doAfterHitRectChange() {
        updateHitRectView()
    }

    private fun handleControlPoint() {
        onControlPoint.dispatch(null)
        // Without a queued script, a control point only fires onControlPoint. A queued script
        // interrupts the current one here only while it is running.
        val nextScript = this.nextScript ?: return
        val theScript = script
        if (theScript != null) {
            if (!theScript.isRunning) return
            theScript.cancel()

            /*
            a script was cancelled and started another one
             */
            if (script != null) {
                return
            }
        }
        this.nextScript = null
        startScript(nextScript)
    }

    private fun runScript(nextScript: Script, nextStartIfCurrent: Boolean) {
        // Running the current or the already queued script again does nothing. Any other queued
        // script is cancelled and dropped, so at most one stays queued.
        if (script === nextScript) return
        if (this.nextScript === nextScript) return
        if (this.nextScript != null) {
            val theNextScript = this.nextScript
            theNextScript?.cancel()
            this.nextScript = null
        }
        val theScript = script

        // The new script is queued only when queuing was asked for, a script is running and the
        // actor is not idle; otherwise it replaces the current script at once.
        if (nextStartIfCurrent && theScript != null && theScript.isRunning && !isIdle) {
            this.nextScript = nextScript
            return
        }
        startScript(nextScript)
    }

    private fun startScript(s: Script) {
        val theScript = script
        // The field is cleared before cancelling. This detaches the finish listener, so the cancel
        // does not run onScriptFinish and start the queued script.
        if (theScript != null) {
            script = null
            theScript.cancel()
        }
        script = s
        s.start()
    }

    protected open fun doExited() {
    }

    protected open fun doPlayChange(isPlay: Boolean) {
    }

    protected open fun doTap(event: PixiEvent) {
    }

    val container: DisplayContainer
        get() = content as DisplayContainer

    /**
     * Places the display object directly in screen units, bypassing the world coordinates; the
     * world setters and projector listener call these two.
     */
    fun setDobX(x: Float) {
        super.setX(x)
    }

    fun setDobY(y: Float) {
        super.setY(y)
    }

    /**
     * Returns the requested horizontal scale, while getScaleX returns the applied value, which
     * includes zoom and may be negative when mirrored.
     */
    override fun getScale(): Float {
        return _scaleX
    }

    override fun getScaleX(): Float {
        return super.getScaleX()
    }

    override fun getScaleY(): Float {
        return super.getScaleY()
    }

    /**
     * The applied horizontal scale, negative when the actor is drawn mirrored.
     */
    val dobScale: Float
        get() = super.getScaleX()

    open var direction: Int = 2
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
        }

    var mcDirection: Int = 2
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
        }

    val directionSign: Int
        get() = when (direction) {
            2, 3 -> 1
            else -> -1
        }

    val zScale: Float
        get() {
            val theProjector = projector
            return if (theProjector != null) {
                // The same zoom factor that updateDobScale applies, or 1 without a projector.
                theProjector.getZoomFactor(worldZ)
            } else 1f
        }


    val isDragged: Boolean
        get() = isHorizontalDragged || isVerticalDragged


    val isPressed: Boolean
        get() = dragStartPoint != null

    fun setLocationTransform(t: ActorUtils) {
    }

    private fun updateDobScale() {
        // The direction counts as changed only when it differs from mcDirection and is 1 or 2.
        // Example: direction 1, mcDirection 2 and isFlipX false give a mirrored result, so scaleX
        // becomes -(_scaleX × zoom).
        val mcXchanged = direction != mcDirection && (direction == 1 || direction == 2)
        // mirrored when exactly one of flipX and the direction change applies
        val mirrored = flipXDiffers(mcXchanged)
        val theProjector = projector
        val zf = if (theProjector != null) theProjector.getZoomFactor(worldZ) else 1f
        super.setScaleX(_scaleX * zf * (if (mirrored) -1 else 1))
        super.setScaleY(_scaleY * zf)
    }

    private fun flipXDiffers(mcXchanged: Boolean): Boolean {
        return isFlipX != mcXchanged
    }

    private fun updateHitRectView() {
        val theHitRect = getHitRect()
        var wantHit = isHitRectVisible && theHitRect != null
        // True when a view is wanted but missing, or present but not wanted; only then is one
        // created or dropped.
        if (hitRectView == null == wantHit) {
            if (!wantHit) {
                hitRectView?.let { oldView ->
                    if (oldView.parent != null) {
                        removeChild(oldView as DisplayObject)
                    }
                }
                hitRectView = ((null))
            } else {
                hitRectView = SegmentFrame()
                hitRectView?.setColor(0xff9600)
                hitRectView?.setAlpha(0.5f)
            }
        }
        if (hitRectView != null) {
            // The view is shown only while the content is attached, that is, between doAdded and
            // doRemoved, and is then sized to the hit rect in local units.
            wantHit = wantHit && content.parent != null
            if ((hitRectView?.parent != null) != wantHit) {
                if (wantHit) {
                    addChild(hitRectView as DisplayObject)
                } else {
                    removeChild(hitRectView as DisplayObject)
                }
            }
            if (hitRectView?.parent != null && theHitRect != null) {
                hitRectView?.let { itHitRect ->
                    itHitRect.x = theHitRect.left
                    itHitRect.y = theHitRect.top
                    itHitRect.setWidth(theHitRect.width)
                    itHitRect.setHeight(theHitRect.height)
                }
            }
        }
    }

    open fun tick(timeMs: Long) {
        // Time goes to the current script only; the ticker reaches this method only while isPlay
        // is true.
        script?.tick(timeMs)
    }

    private fun updateScriptPlay() {
        // Keeps the script's play flag equal to the actor's; called after play, script and press
        // changes.
        val isPlay = isPlay
        script?.isPlay = isPlay
    }

    @JvmOverloads
    fun autoSizeAndHitArea(desiredWidth: Int = -1, desiredHeight: Int = -1) {
        var desiredWidth = desiredWidth
        var desiredHeight = desiredHeight
        // The minimum hit size defaults to 30 density-scaled pixels. width and height keep the
        // measured size times the scale, while the hit rect, centered on the origin, grows to at
        // least the minimum divided by the scale. Example: DPI scale 2 and scale 2 give a minimum
        // of 30 local units, so 20×40 content gets a 30×40 rect at (-15, -20).
        if (desiredWidth == -1) desiredWidth = (30 * Devices.getDpiScale()).toInt()
        if (desiredHeight == -1) desiredHeight = (30 * Devices.getDpiScale()).toInt()
        val size = PointF2()
        DisplayUtils.measure(content, size)
        width = size.x * scale
        height = size.y * scale
        size.x = size.x.coerceAtLeast(desiredWidth / scale)
        size.y = size.y.coerceAtLeast(desiredHeight / scale)
        setHitRect(Rect2(-size.x / 2.0f, -size.y / 2.0f, size.x, size.y))
    }

    private val onTickerTick = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Ticks that arrive after disposal are ignored; each other tick passes the
            // controller's delayTime on to tick.
            if (isDisposed) {
                return
            }
            val theTicker = checkNotNull(ticker)
            val t = theTicker.delayTime
            tick(t)
        }
    }

    private val onYProjectionChange = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            // Only the screen Y is recomputed when the projector changes.
            val theProjector = checkNotNull(projector)
            setDobY(theProjector.projectY(worldY, worldZ))
        }
    }

    fun controlPoint() {
        handleControlPoint()
    }

    fun tap(event: PixiEvent) {
        // A tap stops bubbling, then reaches the subclass hook, a current drag script and onTap
        // listeners, in that order.
        event.bubbles = false
        doTap(event)
        val theScript = script
        if (theScript is DragScript) {
            theScript.tap(event)
        }
        onTap.dispatch(event)
    }

    private val onScriptFinish = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent?) {
            val dobScript = (value as Script.ScriptEvent).script
            // Each script is heard once. Only a script that finished on its own and is still
            // current clears the slot and starts the queued script; a cancelled script leaves the
            // queue alone.
            dobScript.onFinishSignal.removeListener(this)
            if (script !== dobScript) {
                return
            }
            script = null
            if (dobScript.isCancelled) {
                return
            }
            if (nextScript != null) {
                val next = nextScript
                nextScript = null
                startScript(next as Script)
            }
        }
    }

    companion object {
        const val EVENT_EXIT: String = "exit"

        @JvmStatic
        fun getDobZ(c: DisplayObject): Float {
            // Gives the same depth value that updateZOrder compares: worldZ for actors, pseudo-z
            // for other display objects.
            if (c is Dob) {
                return c.worldZ
            }
            return c.getPseudoZ()
        }
    }

}
