/*
 * Base UI control that keeps a measured size, defers layout through a validate cycle, and handles
 * focus, key input and alpha fades. Size changes and child changes call invalidate, which clears
 * the validated flag and, once the control is on a stage, asks the stage's uiManager to schedule
 * validate, which in turn runs doLayout. The first time the control is added to a stage, init lets
 * the skin styles handler style it before doInit and initializedSignal run. The key listener and
 * the focus request are attached in doStageAdded and withdrawn in doStageRemoved.
 */
package app.ui

import app.interpolation.Animation2
import app.interpolation.AnimationListener
import app.interpolation.Interpolators
import app.interpolation.TimeInterpolator2
import app.interpolation.Tween
import app.common.Log2
import app.common.ValueHolder
import app.animation.SlideTweens
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.Sized
import rs.lib.mp.pixi.Stage
import app.util.FloatMath
import kotlin.math.max
import kotlin.math.min

open class UiControl : DisplayContainer(), Sized {
    @JvmField
    val visibilityChanged = Signal<Event>()

    @JvmField
    val sizeChanged = Signal<Event>()

    @JvmField
    val initializedSignal = Signal<Any>()
    private var initialized = false
    private var styleName: String? = null
    private var focusRequested = false
    private var keyListening = false
    private var focusEnabled = false
    /**
     * Registered on the stage's keyEvent only while focus is enabled and the control is on a
     * stage. An event with key code 0 and one of the four listed modifier values goes to
     * onSelectKey; every other event goes to onKey.
     */
    private val keyListener: EventListener<Any> =
        object : EventListener<Any> {
            override fun onEvent(event: Any?) {
                val keyEvent = event as PixiKeyEvent
                val modifiers = keyEvent.getModifiers()
                if (keyEvent.getKeyCode() == 0 && (modifiers == 23 || modifiers == 66 || modifiers == 107 || modifiers == 96)) {
                    onSelectKey(keyEvent)
                    return
                }
                onKey(keyEvent)
            }
        }

    private var fadeTarget = 0f

    protected open fun onSelectKey(e: PixiKeyEvent) {
    }

    protected open fun onKey(e: PixiKeyEvent) {
    }

    /**
     * updateSize caps height with this, so a subclass can replace maximumHeight as the cap.
     */
    protected open val maxHeight: Float
        get() = maximumHeight

    private var transitionDuration: Long = 500
    /**
     * Each event is created on first use, and that same instance is dispatched every time.
     */
    private val visibilityEvent: Event by lazy { ControlEvent(this) }
    private val layoutEvent: Event by lazy { ControlEvent(this) }
    /**
     * False from invalidate until validate has run. It starts true, so a new control validates
     * only after something invalidates it.
     */
    private var validated = true

    @JvmField
    var color = 0xFFFFFF

    /**
     * Explicit width
     */
    @JvmField
    var explicitWidth = Float.NaN

    /**
     * Explicit height
     */
    @JvmField
    protected var explicitHeight = Float.NaN

    @JvmField
    var autoSize = false

    /**
     * Measured width
     */
    @JvmField
    var measuredWidth = 0f

    @JvmField
    protected var measuredHeight = 0f
    /**
     * Bounds apply only where no explicit size is set. Changing a bound invalidates the control,
     * but the measured size is not recomputed until updateSize runs again.
     */
    private var minWidth = 0f
    private var minHeight = 0f
    private var maxWidth = Int.Companion.MAX_VALUE.toFloat()
    private var maximumHeight = Int.Companion.MAX_VALUE.toFloat()

    /**
     * Width of content or graphics
     */
    @JvmField
    var contentWidth = 0f

    /**
     * Height of content or graphics
     */
    @JvmField
    var contentHeight = 0f

    /**
     * Every control must be constructed on threadController's owner thread; otherwise the
     * constructor throws.
     */
    init {
        if (!threadController.isOwnerThread()) {
            throw RuntimeException("RsControl was created on the main thread")
        }
    }

    /**
     * Reports the measured size, which is the explicit size when one is set and otherwise the
     * clamped requested size.
     */
    override fun getWidth(): Float = measuredWidth

    override fun setWidth(value: Float) {
        // Passes the new width to updateSize together with the current measured height.
        if (FloatMath.floatsEqual(this.explicitWidth, value)) return
        this.explicitWidth = value
        updateSize(value, this.measuredHeight, true)
    }

    override fun getHeight(): Float = measuredHeight

    override fun setHeight(value: Float) {
        if (FloatMath.floatsEqual(this.explicitHeight, value)) return
        this.explicitHeight = value
        updateSize(this.measuredWidth, value, true)
    }

    private fun markSizeDirty() {
        sizeDirty = true
        invalidate()
    }

    /**
     * Unlike setWidth and setHeight, this has no early return, so both values always go through
     * updateSize.
     */
    override fun setSize(width: Float, height: Float) {
        explicitWidth = width
        explicitHeight = height
        updateSize(width, height, true)
    }

    /**
     * Explicit sizes win. Otherwise the requested size is first raised to the minimum and then
     * lowered to the maximum, so a maximum below the minimum prevails. Example: minWidth 42 with w
     * 30 gives 42; if maxWidth is also 30, the result is 30. Returns whether either measured value
     * changed, and sizeChanged is dispatched only in that case, whether or not invalidate is true.
     */
    protected fun updateSize(w: Float, h: Float, invalidate: Boolean): Boolean {
        val newW = if (!explicitWidth.isNaN()) explicitWidth else min(maxWidth, max(minWidth, w))
        val newH = if (!explicitHeight.isNaN()) explicitHeight else min(this.maxHeight, max(minHeight, h))
        var sizeChanged = false
        if (measuredWidth != newW) {
            measuredWidth = newW
            sizeChanged = true
        }
        if (measuredHeight != newH) {
            measuredHeight = newH
            sizeChanged = true
        }
        if (sizeChanged) {
            if (invalidate) invalidate()
            if (invalidate) markSizeDirty()
            this.sizeChanged.dispatch(layoutEvent)
        }
        return sizeChanged
    }

    /**
     * Adding or removing a child marks the layout dirty, so doLayout runs on the next validation.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidateLayout()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateLayout()
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun setVisible(value: Boolean) {
        if (isVisible() == value) return
        super.setVisible(value)
        visibilityChanged.dispatch(visibilityEvent)
    }

    override fun isWorldEnabled(): Boolean {
        return super.isWorldEnabled()
    }

    override fun setWorldEnabled(value: Boolean) {
        if (super.isWorldEnabled() == value) return
        super.setWorldEnabled(value)
        invalidateLayout()
    }

    /**
     * Off stage only the flag is cleared. doStageAdded calls invalidate again, so the request
     * reaches the uiManager once a stage exists.
     */
    open fun invalidate() {
        validated = false
        if (getStage() == null) return
        threadController.checkThread()
        checkNotNull(getStage()).uiManager.requestValidation(this)
    }

    override fun doDispose() {
        // Listeners are removed before the cancel, so fadeListener receives no callback from a
        // disposed control's tween.
        if (fadeAnimation != null) {
            fadeAnimation!!.removeAllListeners()
            fadeAnimation!!.cancel()
            fadeAnimation = null
        }
        super.doDispose()
    }

    /**
     * Runs the pending validation of this control
     */
    open fun validate() {
        threadController.checkThread()
        // Does nothing when no validation is pending, when the control is disposed, or when it is
        // off stage. validated is set before doValidate, so an invalidate raised inside doLayout
        // schedules another pass. The dirty flags are cleared only afterwards, so doLayout can
        // read them.
        if (validated) return
        if (isDisposed()) return
        if (getStage() == null) return
        validated = true
        doValidate()
        layoutDirty = false
        sizeDirty = false
    }

    /**
     * Invoked immediately after this component was added to stage
     */
    override fun doStageAdded() {
        // init runs only on the first stage add. The focus request is sent again because
        // doStageRemoved withdrew it but left focusRequested set.
        if (!initialized) {
            init()
        }
        invalidate()
        if (focusRequested) {
            val stage = checkNotNull(getStage())
            val focusManager = stage.uiManager.focusManager
            focusManager.requestFocus(this, true)
        }
        updateKeyListener()
    }

    /**
     * Must be invoked right before this component will be removed from stage
     */
    override fun doStageRemoved() {
        // checkNotNull throws if no stage is attached. focusRequested stays true here, so adding
        // the control again restores the request.
        val stage = checkNotNull(getStage())
        if (keyListening) {
            stage.keyEvent.remove(keyListener)
            keyListening = false
        }
        if (focusRequested) {
            val focusManager = stage.uiManager.focusManager
            focusManager.requestFocus(this, false)
        }
    }

    /**
     * Keeps keyListening equal to isFocusEnabled while the control is on a stage, and adds or
     * removes keyListener only when that changes, so the listener is never added twice. Off stage
     * it does nothing, and doStageAdded calls it again later.
     */
    private fun updateKeyListener() {
        val stage = getStage() ?: return
        val isListening = isFocusEnabled()
        if (keyListening == isListening) return
        keyListening = isListening
        if (isListening) stage.keyEvent.add(keyListener)
        else stage.keyEvent.remove(keyListener)
    }

    open fun isFocusEnabled(): Boolean {
        return focusEnabled
    }

    protected fun doValidate() {
        doLayout()
    }

    /**
     * Override it to implement layout logic
     */
    protected open fun doLayout() {
    }

    /**
     * Must be called to apply all pending changes immediately.
     */
    fun apply() {
        this.validate()
    }

    /**
     * Widens the hit area to a rectangle centred on the control, sized to the larger of the
     * control and its content. Example: a 40x40 control with 60x60 content gives left and top of
     * -10 and a size of 60, so points strictly between -10 and 50 hit. Content smaller than the
     * control leaves the range 0 to width.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val w = width
        val h = height
        val left = min(0f, 0 + w / 2 - contentWidth / 2)
        val top = min(0f, 0 + h / 2 - contentHeight / 2)
        val rectWidth = max(w, contentWidth)
        val rectHeight = max(h, contentHeight)
        return super.hitTest(x, y) || x > left && x < left + rectWidth && y > top && y < top + rectHeight
    }

    @JvmField
    protected var layoutDirty = false

    @JvmField
    protected var sizeDirty = false

    /**
     * Called once on init, after the skin styles were applied
     */
    protected open fun doInit() {
    }

    /**
     * Uses the global Stage instance rather than getStage, so init can run before the control is
     * added. The style handler runs before initialized is set and before doInit, so doInit sees
     * whatever skin and fonts the handler assigned.
     */
    fun init() {
        if (!threadController.isOwnerThread()) {
            throw RuntimeException("RsControl was created on the main thread")
        }
        if (initialized) {
            Log2.log("RsControl.init() control is already initialized(), skipped, control=$this")
            return
        }
        val stage = checkNotNull(Stage.getInstance())
        val styles = checkNotNull(stage.uiManager.skinStyles)
        styles.applyHandler(this)
        initialized = true
        doInit()
        initializedSignal.dispatch(null)
    }

    fun hasFocus(): Boolean {
        val stage = checkNotNull(getStage())
        val focusManager = stage.uiManager.focusManager
        // Tests the focused control against this one with DisplayUtils.contains; checkNotNull
        // throws when the control is off stage.
        return DisplayUtils.contains(this, focusManager.getFocusedControl())
    }

    val isInitialized: Boolean
        get() = initialized

    /**
     * Also updates a fade tween that already exists, so the next fade uses the new duration.
     */
    fun setTransitionDuration(ms: Long) {
        if (transitionDuration == ms) return
        transitionDuration = ms
        if (fadeAnimation != null) fadeAnimation!!.setDuration(ms)
    }

    /**
     * Marks the layout as dirty and requests validation
     */
    open fun invalidateLayout() {
        layoutDirty = true
        invalidate()
    }

    /**
     * Off stage the value is only stored; doStageAdded forwards it later.
     */
    fun setFocusRequested(value: Boolean) {
        if (this.focusRequested == value) return
        this.focusRequested = value
        if (getStage() != null) {
            val stage = checkNotNull(getStage())
            val focusManager = stage.uiManager.focusManager
            focusManager.requestFocus(this, value)
        }
    }

    /**
     * On stage, enabling focus makes this the focused control, and disabling it sets the focused
     * control to null. The layout is then invalidated and key listening is brought in line with
     * the new value.
     */
    open fun setFocusEnabled(value: Boolean) {
        if (focusEnabled == value) return
        focusEnabled = value
        val stage = getStage()
        if (stage != null) {
            val focusManager = stage.uiManager.focusManager
            if (value) focusManager.setFocusedControl(this)
            else focusManager.setFocusedControl(null)
        }
        invalidateLayout()
        updateKeyListener()
    }

    fun setMinWidth(value: Float) {
        if (minWidth == value) return
        minWidth = value
        invalidate()
    }

    fun setMinHeight(value: Float) {
        if (minHeight == value) return
        minHeight = value
        invalidate()
    }

    fun getMaxWidth(): Float {
        return maxWidth
    }

    fun setMaxWidth(value: Float) {
        if (maxWidth == value) return
        maxWidth = value
        invalidate()
    }

    /**
     * An explicit style name wins, otherwise getTypeName is used. A null result makes
     * SkinStyles.applyHandler apply nothing.
     */
    open fun getStyleName(): String? {
        return styleName ?: getTypeName()
    }

    /**
     * The style name a kind of control gives itself when none is set.
     */
    open fun getTypeName(): String? = null

    private var fadeAnimation: Tween? = null
    /**
     * If onAnimationEnd arrives after a cancel, cancelled makes it skip once and then resets. A
     * fade that ends normally hides the control when alpha is 0.
     */
    private val fadeListener: AnimationListener = object : AnimationListener() {
        private var cancelled = false
        override fun onAnimationCancel(animation: Animation2) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animation2) {
            if (cancelled) {
                cancelled = false
                return
            }
            if (FloatMath.floatsEqual(alpha, 0f)) setVisible(false)
        }
    }


    /**
     * Cancels any running fade, then returns if alpha already equals the target. A hidden control
     * is shown first so that a fade-in can be seen. The tween is created once, with an
     * accelerate-decelerate interpolator and the current transitionDuration, and is reused with
     * each new target. Example: fadeTo(0f) from alpha 1 tweens to 0 and then hides the control;
     * fadeTo(1f) on a hidden control shows it and tweens alpha up to 1.
     */
    fun fadeTo(targetAlpha: Float) {
        val animation = fadeAnimation
        if (animation != null) {
            if (animation.isRunning()) {
                animation.cancel()
            }
        }
        if (fadeTarget != targetAlpha) fadeTarget = targetAlpha
        if (fadeTarget == this.alpha) return
        if (!isVisible()) setVisible(true)
        if (fadeAnimation == null) {
            val interpolator: TimeInterpolator2 = Interpolators.createAccelerateDecelerate()
            // If createAlphaTween returns null, no listener is attached and no fade starts.
            fadeAnimation = SlideTweens.createAlphaTween(this)
            if (fadeAnimation != null) {
                fadeAnimation!!.addListener(fadeListener)
                fadeAnimation!!.setInterpolator(interpolator)
                fadeAnimation!!.setDuration(transitionDuration)
            }
        }
        if (fadeAnimation != null) {
            fadeAnimation!!.setTarget(fadeTarget)
            fadeAnimation!!.start()
        }
    }

    /**
     * Writes go through setWidth, so they set an explicit width rather than a measured one.
     */
    private val widthProperty: ValueHolder<Float> =
        object : ValueHolder<Float>() {
            override fun write(value: Float) {
                this@UiControl.width = value
            }

            override fun read(): Float {
                return this@UiControl.width
            }
        }

    private val heightProperty: ValueHolder<Float> =
        object : ValueHolder<Float>() {
            override fun write(value: Float) {
                this@UiControl.height = value
            }

            override fun read(): Float {
                return this@UiControl.height
            }
        }

    override fun wantHitTest(): Boolean {
        return true
    }

    companion object
}
