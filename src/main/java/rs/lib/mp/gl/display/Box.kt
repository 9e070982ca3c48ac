/*
 * Provides a sized container that lays itself out lazily. Size and clip changes mark it invalid
 * and, once it is on stage, queue it with the stage display's validation, which later calls
 * validate and then doLayout. It also pushes two derived flags down the tree. Content visible
 * means visible, attached, on stage, and the parent Box content visible. Content play means
 * content visible, play on, and the parent Box content play. Changes reach child Boxes and the
 * doContentVisible and doContentPlay hooks, which subclasses override along with doLayout.
 */
package rs.lib.mp.gl.display

import app.common.DebugFlags
import app.common.Log2
import app.common.ValueHolder
import app.diagnostics.CrashReporter
import app.util.FloatMath
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sized

open class Box : DisplayContainer(), Sized {
    private var isClipToBounds = false
    private var isContentPlay = false
    private var isContentVisible = false
    protected var wasResized = false
    val onResize = Signal<Any?>()
    val onPlayChange = Signal<Any?>()
    val onAfterLayout by lazy { Signal<Event>() }
    /**
     * Cleared by invalidate and set again by validate; while true, validate returns without laying
     * out.
     */
    private var isValid = true
    protected var isInvalidateOnContentVisible = true
    private val clipRectangle by lazy { Rect2() }
    /**
     * Width and height stay NaN until a size is set, and validate skips doValidate while width is
     * NaN, so an unsized box is never laid out.
     */
    private var _width = Float.NaN
    private var _height = Float.NaN
    /**
     * Reads and writes width as a value; writes go through setSize, so they can trigger
     * invalidation and onResize.
     */
    val widthWrapper = object : ValueHolder<Float>() {
        override fun write(value: Float) {
            width = value
        }

        override fun read(): Float {
            return width
        }
    }
    val heightWrapper = object : ValueHolder<Float>() {
        override fun write(value: Float) {
            height = value
        }

        override fun read(): Float {
            return height
        }
    }

    private fun validateChildrenContentPlay() {
        val list = children
        val count = list.size
        for (i in 0 until count) {
            val child = getChildAt(i) as? Box? ?: continue
            if (child.isDisposed) {
                return
            }
            child.validateContentPlay()
        }
    }

    private fun validateChildrenContentVisible() {
        val list = children
        val count = list.size
        for (i in 0 until count) {
            val child = getChildAt(i) as? Box? ?: continue
            if (child.isDisposed) {
                return
            }
            child.validateContentVisible()
        }
    }

    private fun validateContentPlay() {
        // Recomputed from own state and the parent's flag. It returns early when unchanged, so the
        // walk down stops at subtrees that already agree.
        var contentPlay = isContentVisible() && isPlay
        val parent = parent
        if (parent is Box) {
            contentPlay = contentPlay and parent.isContentPlay()
        }
        if (isContentPlay == contentPlay) {
            return
        }
        setContentPlay(contentPlay)
        validateChildrenContentPlay()
    }

    private fun validateContentVisible() {
        // Each level ANDs in its parent's flag, so a box is content visible only when it and every
        // Box ancestor are visible and on stage.
        var contentVisible = isVisible && parent != null && isOnStage()
        val parent = parent
        if (parent is Box) {
            contentVisible = contentVisible and parent.isContentVisible()
        }
        if (isContentVisible() == contentVisible) {
            return
        }
        setContentVisible(contentVisible)
        validateChildrenContentVisible()
        // Content play depends on content visibility, so play is recomputed after visibility
        // changes.
        validateContentPlay()
    }

    override fun doStageAdded() {
        validateContentVisible()
        validateContentPlay()
    }

    override fun doStageRemoved() {
        validateContentVisible()
        validateContentPlay()
    }

    protected open fun doValidate() {
        // Layout runs only while content visible, and wasResized stays true until a layout has
        // run.
        if (isContentVisible()) {
            doLayout()
            wasResized = false
            onAfterLayout.dispatch(null)
        }
        // The clip rectangle is refreshed on every validation, so it tracks the current size.
        if (isClipToBounds) {
            clipRectangle.set(0f, 0f, width, height)
            this.clipRect = clipRectangle
        }
    }

    /**
     * Off stage the box only stays marked invalid. When it later becomes content visible,
     * setContentVisible calls invalidate again and schedules it.
     */
    fun invalidate() {
        isValid = false
        if (!isOnStage()) return
        requireStage().glDisplay.scheduleValidation(this)
    }

    fun setBounds(newX: Float, newY: Float, newWidth: Float, newHeight: Float) {
        // NaN sizes are rejected with a log and leave the position unchanged too. A call whose
        // four values all match within floatsEqual does nothing.
        if (newWidth.isNaN()) {
            Log2.logSevere("width is NaN, skipped")
            return
        }
        if (newHeight.isNaN()) {
            Log2.logSevere("height is NaN, skipped")
            return
        }
        if (FloatMath.floatsEqual(x, newX)) {
            if (FloatMath.floatsEqual(y, newY)) {
                if (FloatMath.floatsEqual(_width, newWidth)) {
                    if (FloatMath.floatsEqual(_height, newHeight)) {
                        return
                    }
                }
            }
        }
        x = newX
        y = newY
        this.setSize(newWidth, newHeight)
    }

    fun setBounds2(b: Rect2) {
        setBounds(b.left, b.top, b.width, b.height)
    }

    fun setClipToBounds(isClipToBounds: Boolean) {
        if (this.isClipToBounds == isClipToBounds) return
        this.isClipToBounds = isClipToBounds
        invalidate()
    }

    protected fun setContentPlay(isContentPlay: Boolean) {
        if (this.isContentPlay == isContentPlay) return
        this.isContentPlay = isContentPlay
        doContentPlay(isContentPlay)
    }

    protected open fun setContentVisible(isContentVisible: Boolean) {
        if (this.isContentVisible == isContentVisible) return
        this.isContentVisible = isContentVisible
        doContentVisible(isContentVisible)
        // Size changes made while hidden did not invalidate, so becoming content visible forces a
        // fresh layout.
        if (isContentVisible && isInvalidateOnContentVisible) invalidate()
    }

    /**
     * Starts true, so content play follows content visibility until setPlay(false) is called.
     */
    private var isPlay = true
    fun setPlay(isPlay: Boolean) {
        if (this.isPlay == isPlay) return
        this.isPlay = isPlay
        onPlayChange.dispatch()
        validateContentPlay()
    }

    override fun setSize(newWidth: Float, newHeight: Float) {
        if (FloatMath.floatsEqual(_width, newWidth)) {
            if (FloatMath.floatsEqual(_height, newHeight)) {
                return
            }
        }
        if (DebugFlags.debugMode && newHeight < 0) {
            CrashReporter.recordException(IllegalStateException("height is less than zero"))
        }
        wasResized = true
        _width = newWidth
        _height = newHeight
        // An interactive box without a hit area gets one matching its size; an existing hit area
        // is resized in both cases.
        if (isInteractive) {
            if (hitRect == null) {
                hitRect = Rect2(0f, 0f, newWidth, newHeight)
            }
        }
        hitRect?.let {
            it.width = newWidth
            it.height = newHeight
        }
        // Hidden boxes skip invalidation here and rely on setContentVisible to relayout later.
        // onResize still fires.
        if (isContentVisible()) {
            invalidate()
        }
        onResize.dispatch(null)
    }

    override fun setVisible(value: Boolean) {
        if (super.isVisible() == value) return
        super.setVisible(value)
        validateContentVisible()
    }

    open fun isContentVisible(): Boolean {
        return isContentVisible
    }

    /**
     * Off stage it returns before the thread check. The valid flag is set before doValidate, so an
     * invalidate raised during layout queues another pass.
     */
    fun validate() {
        if (!isOnStage()) return
        threadController.checkThread()
        if (isValid || isDisposed) return
        isValid = true
        if (_width.isNaN()) return
        doValidate()
    }

    fun apply() {
        validate()
    }

    protected open fun doContentPlay(isContentPlay: Boolean) {
    }

    protected open fun doContentVisible(isContentVisible: Boolean) {
    }

    override fun doDispose() {
        // Runs doContentVisible(false) for subclasses when the box is disposed.
        setContentVisible(false)
    }

    protected open fun doLayout() {
    }

    override fun getHeight(): Float = _height

    override fun setHeight(value: Float) {
        setSize(_width, value)
    }

    override fun getWidth(): Float {
        return _width
    }

    override fun setWidth(value: Float) {
        setSize(value, _height)
    }

    protected fun isContentPlay(): Boolean {
        return isContentPlay
    }

    fun isPlay(): Boolean {
        return isPlay
    }

}
