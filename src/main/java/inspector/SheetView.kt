/*
 * Shows one of two views, a full MomentPanel or a mini TemperatureIndicator, over a shared
 * AlphaSkin background, and turns taps on it into the changed signal. isFullViewSelected swaps
 * views at once. switchView starts an animated change, setProgress drives its animators and
 * completeTransition ends it; meanwhile phase 2 keeps doLayout from placing the view and skin.
 * When the full view's render cache is empty, the full view's skin text is lifted into the sheet
 * and flown between its place in the full view and the mini view's text. skin must be set before
 * init, and view is chosen when the sheet joins a stage.
 */
package inspector

import interpolation.AnimatedFloat
import interpolation.PointAnimator
import interpolation.RectAnimator
import app.indicator.TemperatureIndicator
import app.state.Devices
import app.ui.AlphaSkin
import app.ui.ButtonModel
import app.ui.UiControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2

class SheetView(val fullView: MomentPanel, val miniView: TemperatureIndicator) : UiControl() {
    lateinit var skin: AlphaSkin

    /**
     * The skin the style gives the sheet.
     */
    var background: AlphaSkin
        get() = skin
        set(value) {
            skin = value
        }

    lateinit var view: UiControl

    /**
     * The full view the sheet opens to.
     */
    val content: MomentPanel
        get() = fullView
    private var pressed = false
    /**
     * Set during doLayout so that size changes the layout itself causes on the view do not
     * invalidate again through invalidateListener.
     */
    private var layoutInProgress = false

    @JvmField
    var changed = Signal<Any?>()
    private var margin = 0
    private var sizeModel: ButtonModel? = null
    /**
     * Animates the skin's x, y, width and height. It is created in doInit, so setProgress and both
     * transitions need init to have run first.
     */
    private lateinit var skinRectangleTransition: RectAnimator
    /**
     * Null when no text flight is set up; finishTransition uses this to decide whether the text
     * must go back to skinParent.
     */
    private var skinAlphaTransition: PointAnimator? = null
    /**
     * The container the full view's skin text was taken from during a transition.
     */
    private var skinParent: UiControl? = null
    private var dirty = false
    private var fullViewSelected = false
    private var stateChanged = Signal<Any?>()

    /** Dispatched when the sheet switches between its mini view and its full view. */
    val onChange: Signal<out Any?>
        get() = stateChanged

    /** The full view is shown. */
    fun isOpen(): Boolean = fullViewSelected

    companion object

    private var folderName = "InspectorFolder"

    /**
     * 1 when idle and 2 during a switchView transition; only phase 1 lets doLayout position the
     * view and skin.
     */
    private var phase = 1

    /**
     * Both alphas start at 0 with a target of 1 (see init), so setProgress fades each one in over
     * its own slice of the progress range.
     */
    private val fullAlpha = AnimatedFloat(fullView.getAlphaWrapper())
    private val miniAlpha = AnimatedFloat(miniView.getAlphaWrapper())

    /**
     * Switches with no animation. The swap happens only once view has been chosen in doStageAdded
     * and differs from the new view. The old view is hidden, and the new one is added if needed,
     * shown fully opaque and watched for size changes. Every real change then relays out and
     * dispatches stateChanged, and the full view takes input only while selected.
     */
    var isFullViewSelected: Boolean
        get() = fullViewSelected
        set(value) {
            if (fullViewSelected == value) return
            fullViewSelected = value
            var view = if (value) fullView else miniView
            fullView.setInteractive(value)
            if (this::view.isInitialized && this.view != view) {
                view.sizeChanged.removeListener(invalidateListener)
                this.view.setVisible(false)
                if (view.parent !== this) {
                    addChild(view)
                }
                view.setVisible(true)
                view.setAlpha(1f)
                this.view = view
                view.sizeChanged.addListener(invalidateListener)
            }
            invalidate()
            apply()
            stateChanged.dispatch(null)
        }

    init {
        fullAlpha.setValue(0f)
        fullAlpha.setTarget(1f)
        miniAlpha.setValue(0f)
        miniAlpha.setTarget(1f)
        setInteractive(true)
    }

    fun setMargin(value: Int) {
        if (margin == value) return
        margin = value
        invalidate()
    }

    /**
     * Moves skinChangeListener from the old model to the new one; passing null just detaches it.
     * The overflow check runs right away only on a stage, since it reads the world transform.
     */
    fun setSizeModel(value: ButtonModel?) {
        if (sizeModel == value) return

        sizeModel?.changed?.removeListener(skinChangeListener)

        sizeModel = value

        value ?: return

        sizeModel?.changed?.addListener(skinChangeListener)

        if (getStage() != null) {
            updateScrollState()
        }
    }

    /**
     * The full view fades in over the last sixteenth: 0.96875 gives (0.96875 - 0.9375) / 0.0625 =
     * 0.5, 1 gives 1, and anything up to 0.9375 gives 0. The mini view fades over the first
     * eighth: 0.0625 gives (0.125 - 0.0625) / 0.125 = 0.5, clamped to 0..1. The skin rectangle and
     * the text flight use value, or 1 - value while the full view is selected.
     */
    fun setProgress(value: Float) {
        val leftTransition = 0.0f
        val leftTransitionWidth = 0.0625f
        val rightTransition = 0f
        val rightTransitionWidth = 0.125f
        val progress = Math.max(0.0f, (value - (1 - leftTransitionWidth)) * (1 - leftTransition) / leftTransitionWidth)
        fullAlpha.setProgress(progress)
        miniAlpha.setProgress(Math.min(1f, Math.max(0f, (-value + rightTransition + rightTransitionWidth) * (1 - leftTransition) / rightTransitionWidth)))
        skinRectangleTransition.setProgress(if (fullViewSelected) 1f - value else value)
        skinAlphaTransition?.setProgress(if (fullViewSelected) 1f - value else value)
    }

    /** Shows the full view (expanded) or the mini view at once, without the transition. */
    fun setExpanded(expanded: Boolean) {
        isFullViewSelected = expanded
    }

    /**
     * Turns off input on the full view until finishTransition turns it back on; the caller then
     * drives setProgress and calls completeTransition.
     */
    fun switchView(expandView: Boolean) {
        fullView.setInteractive(false)
        if (expandView) {
            beginFullViewTransition()
        } else {
            beginMiniViewTransition()
        }
    }

    /**
     * Also disposes both views, skipping any that are already disposed.
     */
    override fun doDispose() {
        getOnMotion().removeListener(motionListener)
        if (!fullView.isDisposed) {
            fullView.dispose()
        }
        if (!miniView.isDisposed) {
            miniView.dispose()
        }
    }

    /**
     * skin must already be assigned here; it goes in at index 0 so it is drawn below the views.
     */
    override fun doInit() {
        addChildAt(skin, 0)
        skinRectangleTransition = RectAnimator(skin.getXWrapper(), skin.getYWrapper(), skin.getWidthWrapper(), skin.getHeightWrapper())
        getOnMotion().addListener(motionListener)
    }

    /**
     * In the full view on a non-overridden device, the view spans the width less both margins:
     * width 400 and margin 10 give x 10 and w 380. Otherwise the full view keeps its own width and
     * sits one margin from the right edge. The mini view is always right-aligned: width 400, view
     * width 100 and margin 10 give x 290.
     */
    override fun doLayout() {
        layoutInProgress = true
        var x = 0
        var w = 0
        if (fullViewSelected) {
            x = margin
            // left attach point
            if (Devices.instance.isNotOverridden()) {
                // use the whole width
                w = width.toInt() - margin * 2
                view.validate()
            } else {
                // use fixed width content always anchored to right
                view.validate()
                w = view.width.toInt()
                x = (width - w - margin).toInt()
            }
            view.setWidth(w.toFloat())
        } else {
            view.validate()
            x = (width - view.width - margin).toInt()
            w = view.width.toInt()
        }
        val height = view.height.toInt()
        // During a transition the animators own the skin bounds and the views keep their
        // positions.
        if (phase == 1) {
            view.setX(x.toFloat())
            view.setY(0f)
            DisplayUtils.setBounds(skin, x, 0, w, height)
            (skin as Box).apply()
        }
        updateSize(width, height.toFloat(), false)
        layoutInProgress = false
        dirty = false

        updateScrollState()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The shown view is picked here from the selection, so view stays unset until the first
        // stage add.
        view = if (fullViewSelected) fullView else miniView
        addChild(view)
    }

    override fun doStageRemoved() {
        if (view.parent == this) {
            removeChild(view)
        }
        super.doStageRemoved()
    }

    /**
     * A drag cancels the press so that release does not count it as a tap.
     */
    override fun dragged() {
        super.dragged()
        release()
    }

    fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        updatePressed()
    }

    /**
     * Moving the sheet changes its world position, so overflow is checked again.
     */
    override fun updateWorldTransform() {
        super.updateWorldTransform()
        updateScrollState()
    }

    /**
     * Only the current view counts for hits, with the point shifted into that view's own
     * coordinates.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        return view.hitTest(x - view.getX(), y - view.getY())
    }

    override fun getTypeName(): String {
        return folderName
    }

    /**
     * An empty full-view render cache is what makes the transitions fly the skin text.
     */
    private fun hasCachedItems(): Boolean {
        return fullView.cacheSize > 0
    }

    private fun onMotion(v: PixiEvent) {
        updatePressed()
    }

    private fun onTouchDown(v: PixiEvent) {
        if (!v.consumed) {
            setPressed(true)
        }
    }

    private fun onTouchUp(v: PixiEvent) {
        // Fires changed only when the press began here, the pointer still hits, nothing consumed
        // the event and getType2 is not 3; the press is cleared in every case.
        if (pressed && isHit() && !v.consumed && v.getType2() != 3) {
            changed.dispatch(null)
        }
        setPressed(false)
    }


    private val invalidateListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (layoutInProgress) return
            invalidate()
        }

    }
    /**
     * Routes down, move and release events, then marks every event to bubble after handling it.
     */
    private val motionListener = object : EventListener<PixiEvent> {
        override fun onEvent(event: PixiEvent?) {
            if (event!!.isDownEvent()) {
                onTouchDown(event)
            } else if (event!!.isMoveEvent()) {
                onMotion(event)
            } else if (event!!.isReleaseEvent()) {
                onTouchUp(event)
            }
            event.bubbles = true

        }

    }

    private val skinChangeListener = object : EventListener<Any>{
        override fun onEvent(event: Any?) {
            updateScrollState()
        }

    }

    private fun updateScrollState() {
        val model = sizeModel
        // A limitY of -1 means no limit. Otherwise the sheet overflows when transform entry 5 plus
        // its height passes limitY: 500 + 120 against a limit of 600 overflows.
        val overflowing = model != null && model.limitY != -1 && _worldTransform.get(5) + getHeight() > model.limitY
        skin.setOverflowing(overflowing)
    }

    private fun updatePressed() {
        // The skin looks pressed only while the press holds and the pointer still hits, so sliding
        // off clears the look without ending the press.
        val value = pressed && isHit()
        skin.setPressed(value)
    }

    /**
     * If the text was flown, it returns to skinParent at 0, 0 and the mini text shows again;
     * checkNotNull throws if no parent was saved. Then the selected view is made opaque, the other
     * is hidden, and phase 1 lets doLayout place things again.
     */
    private fun finishTransition() {
        if (skinAlphaTransition != null) {
            val c = fullView.skinView
            miniView.text.setVisible(true)
            c.setX(0f)
            c.setY(0f)
            val parent = checkNotNull(skinParent)
            parent.addChild(c)
            parent.invalidate()
            parent.validate()
        }

        fullView.setInteractive(true)
        fullView.invalidate()
        fullView.validate()

        if (fullViewSelected) {
            fullView.setAlpha(1f)
            miniView.setVisible(false)
        } else {
            miniView.setAlpha(1f)
            fullView.setVisible(false)
        }
        phase = 1
    }

    /**
     * Shared scratch point, overwritten by each coordinate conversion.
     */
    private val tempPoint = PointF2()

    /**
     * Sizes the full view as doLayout's full branch does, then aims the skin rectangle at its
     * bounds.
     */
    private fun beginFullViewTransition() {
        phase = 2

        val w: Int
        var x: Int

        if (fullView.parent !== this) {
            addChild(fullView)
        }
        fullView.setVisible(true)

        x = margin
        // left attach point
        if (Devices.instance.isNotOverridden()) {
            // use the whole width
            w = width.toInt() - margin * 2
            fullView.validate()
        } else {
            // use fixed width content always anchored to right
            fullView.validate()
            w = fullView.width.toInt()
            x = (width - w - margin).toInt()
        }

        fullView.setX(x.toFloat())
        fullView.setWidth(w.toFloat())
        fullView.validate()

        val height = fullView.height.toInt()

        skinRectangleTransition.setValue(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight())
        skinRectangleTransition.setTarget(x.toFloat(), 0f, w.toFloat(), height.toFloat())

        val c = fullView.skinView
        val c2 = miniView.text

        // The text's end position is read in sheet coordinates before the text leaves its parent,
        // since reparenting changes its place. The text then starts at the mini text's place, and
        // the mini text is hidden.
        if (!hasCachedItems()) {
            tempPoint.x = 0f
            tempPoint.y = 0f
            c.localToGlobal(tempPoint, tempPoint)
            globalToLocal(tempPoint, tempPoint)
            val expX = tempPoint.x
            val expY = tempPoint.y

            val parent = c.parent as UiControl
            parent.removeChild(c)
            skinParent = parent

            addChild(c)

            tempPoint.x = 0f
            tempPoint.y = 0f
            c2.localToGlobal(tempPoint, tempPoint)
            globalToLocal(tempPoint, tempPoint)
            c.setX(tempPoint.x)
            c.setY(tempPoint.y)
            var anim = skinAlphaTransition
            if (anim == null) {
                anim = PointAnimator(c.getXWrapper(), c.getYWrapper())
                skinAlphaTransition = anim
            }
            anim.setValue(c.getX(), c.getY())
            anim.setTarget(expX, expY)

            c2.setVisible(false)
        } else {
            skinAlphaTransition = null
        }

        // The full view starts transparent, and setProgress fades it in.
        fullView.setAlpha(0f)
        invalidate()
    }

    /**
     * Aims the skin rectangle at the mini view's right-aligned place, which matches what doLayout
     * computes.
     */
    private fun beginMiniViewTransition() {
        phase = 2

        if (miniView.parent !== this) {
            addChild(miniView)
        }
        miniView.setVisible(true)
        miniView.validate()

        val x = (width - miniView.width - margin).toInt()
        val w = miniView.width.toInt()
        val height = miniView.height.toInt()

        miniView.setX(x.toFloat())
        miniView.setY(0f)

        skinRectangleTransition.setValue(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight())
        skinRectangleTransition.setTarget(x.toFloat(), 0f, w.toFloat(), height.toFloat())

        // Here the text starts where it sits in the full view, converted before reparenting, and
        // flies to the mini text's place.
        if (!hasCachedItems()) {
            val c = fullView.skinView

            val c2 = miniView.text
            c2.setVisible(false)
            tempPoint.x = 0f
            tempPoint.y = 0f

            c.localToGlobal(tempPoint, tempPoint)
            globalToLocal(tempPoint, tempPoint)
            c.setX(tempPoint.x)
            c.setY(tempPoint.y)

            val parent = c.parent as UiControl
            parent.removeChild(c)
            skinParent = parent

            addChild(c)

            tempPoint.x = 0f
            tempPoint.y = 0f

            c2.localToGlobal(tempPoint, tempPoint)
            globalToLocal(tempPoint, tempPoint)
            var anim = skinAlphaTransition
            if (anim == null) {
                anim = PointAnimator(c.getXWrapper(), c.getYWrapper())
                skinAlphaTransition = anim
            }

            anim.setValue(c.getX(), c.getY())
            anim.setTarget(tempPoint.x, tempPoint.y)

        } else {
            skinAlphaTransition = null
        }


        // The full view stays opaque while the mini view starts transparent; finishTransition
        // later hides whichever view is not selected.
        fullView.setVisible(true)
        fullView.setAlpha(1f)

        miniView.setAlpha(0f)

        invalidate()
    }

    fun release() {
        setPressed(false)
    }

    fun completeTransition() {
        finishTransition()
    }

    /**
     * Sets dirty, which doLayout clears.
     */
    fun markDirty() {
        dirty = true
    }
}
