/*
 * Shows a tooltip with a pointer next to a target area. It fades in and out with a reused alpha
 * tween and removes itself from its parent once fully hidden, dispatching an event on its signal.
 * A show request lasts until the first release gesture or the auto-hide timer, and it always
 * yields to the target control's visibility. The skin and label are built when the tooltip joins
 * the stage, so setTargetRectangle and setColor need the tooltip to be on stage first.
 */
package ui.scroll

import app.animation.SlideTweens
import app.interpolation.Animation2
import app.interpolation.AnimationListener
import app.interpolation.Tween
import app.sound.DelayTimer
import app.ui.UiControl
import font.FontStyleFactory
import font.TextStyle
import layout.HorizontalLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.PixiEvent

class Tooltip : SkinnedContainer(null) {
    @JvmField
    val signal = Signal<Any>()
    @JvmField
    var motionState = 0
    private var name2 = "RsTooltip"
    private val tooltipEvent = TooltipEvent()
    var align = 2
        private set
    private var padding = 8
    private var margin = 8
    private var offset = 2
    private val fadeDuration = 1000L
    /**
     * A value of -1 means no auto-hide timer is started.
     */
    private var autoHideDelay = -1L
    lateinit var fontStyle: TextStyle
    private var label: LabeledLayout? = null
    private var text: String? = null
    private lateinit var targetRectangle: Rect2
    private lateinit var skin: TooltipSkin
    private var target: UiControl? = null
    private var fadeTween: Tween? = null
    private var delayTimer: DelayTimer? = null
    /**
     * Set by show and cleared by any motion-state change, so the tooltip fades out after the first
     * release or timer tick.
     */
    private var myShowRequested = false
    /**
     * Guards against re-entry, because removeChild leads to doStageRemoved, which calls finish
     * again.
     */
    private var isFinishing = false

    init {
        setVisible(false)
        alpha = 0f
    }

    inner class TooltipEvent: Event("RsTooltip") {
        private val tooltip: Tooltip = this@Tooltip
    }

    /**
     * The tween is created once and then reused, with only its end value changing. A running fade
     * is cancelled so it restarts from the current alpha.
     */
    private fun fade(show: Boolean) {
        var tween = fadeTween
        if (!isVisible && !show) return
        if (tween != null && tween.isRunning()) {
            tween.cancel()
        }
        if (tween == null) {
            tween = SlideTweens.createAlphaTween(this)
            tween!!.setDuration(fadeDuration)
            fadeTween = tween
            tween!!.addListener(object : AnimationListener() {
                override fun onAnimationEnd(animation2: Animation2) {
                    if (animation2.running) return
                    // Uses the base setVisible so the alpha is not snapped. Visibility follows the
                    // final alpha, and a fully faded-out tooltip finishes.
                    super@Tooltip.setVisible(this@Tooltip.alpha != 0f)
                    if (!this@Tooltip.isVisible) this@Tooltip.finish()
                }
            })
        }
        tween.setTarget(if (show) 1f else 0f)
        if (show) {
            // The base setVisible keeps the current alpha (0 on a first show), so the fade starts
            // from that value.
            super.setVisible(true)
        }
        tween.start()
    }

    private fun finish() {
        if (isFinishing) return
        isFinishing = true
        parent?.removeChild(this)
        signal.dispatch(tooltipEvent)
        isFinishing = false
    }

    /**
     * The tooltip is visible only if a show was requested and the target is visible. A hidden
     * target hides the tooltip at once with no fade, which also sets alpha to 0.
     */
    private fun updateFade() {
        var visible = myShowRequested
        val target = target
        if (target != null) {
            visible = visible && target.isVisible
            if (!target.isVisible) {
                val tween = fadeTween
                if (tween != null && tween.isRunning()) {
                    tween.cancel()
                }
                setVisible(false)
                return
            }
        }
        fade(visible)
    }

    fun onMotionStateChanged() {
        myShowRequested = false
        val target = target
        // With a hidden target the tooltip finishes straight away and skips the fade-out.
        if (target != null && !target.isVisible) {
            finish()
            return
        }
        updateFade()
    }

    fun show() {
        myShowRequested = true
        updateFade()
    }

    fun setAlign(align: Int) {
        if (this.align == align) return
        this.align = align
        invalidate()
    }

    fun setMargin(value: Int) {
        if (margin == value) return
        margin = value
        invalidate()
    }

    fun setTarget(target: UiControl?) {
        this.target = target
        // Off stage, the target listener is attached later in doStageAdded.
        if (getStage() != null && (target != null)) {
            val listener = target.visibilityChanged
            listener?.addListener(myTargetListener)
        }
    }

    fun setTargetRectangle(t: Rect2) {
        targetRectangle = t
        val e = requireStage()
        val f = e.uiManager.dpiScale
        val marginPx = (margin * f).toInt()
        // Validates first so that width and height hold the laid-out size before positioning.
        validate()
        // This centers the tooltip on the target. For example, left 100, target width 40 and
        // tooltip width 60 give x = 100 + 20 - 30 = 90.
        val tx = (t.left + t.width / 2 - width / 2)
        var x = tx.toInt()
        var y = 0
        // Align 1 places the box above the target and align 2 places it below. The gap is the
        // pointer's height plus the offset scaled by the dpi.
        when (align) {
            1 -> {
                y = (t.top - height).toInt() - (skin.pointer.getHeight() + offset * f).toInt()
            }

            2 -> {
                y = (t.top + t.height).toInt() + (skin.pointer.getHeight() + offset * f).toInt()
            }

            else -> {
                throw Error("Unexpected align=$align")
            }
        }
        // Clamps the box so it stays at least the scaled margin away from every stage edge.
        if (x < marginPx) x = marginPx
        if (x > e.width - width - marginPx) x = (e.width - width - marginPx).toInt()
        if (y < marginPx) y = marginPx.toInt()
        if (y > e.height - height - marginPx) y = (e.height - height - marginPx).toInt()
        setX(x.toFloat())
        setY(y.toFloat())
        // The pointer x is relative to the tooltip. In the example above, 100 + 20 - 90 = 30,
        // which points at the target's center even after clamping.
        skin.setPointerX(t.left + targetRectangle.width / 2 - x.toFloat())
        skin.setAlign(align)
    }

    fun setText(text: String?) {
        this.text = text
        label?.setText(text)
    }

    override fun doInit() {
        super.doInit()
        isInteractive = true
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val f = requireStage().uiManager.dpiScale
        // The label becomes the skin here, so skin is usable only after the tooltip is added to
        // the stage.
        val tf = FontStyleFactory.create(fontStyle)
        val label = LabeledLayout(tf)
        val layout = label.layout as HorizontalLayout
        layout.setGap(padding * f.toFloat())
        if (text != null) label.setText(text)
        setSkin(label)
        if (!getMaxWidth().isNaN()) {
            // in case text is big and wraps line
            label.label.setWrapWidth(getMaxWidth().toFloat() - padding * 2 * f)
        }
        this.label = label
        if (autoHideDelay != -1L) {
            // The auto-hide timer is made fresh on each stage add and dropped on removal.
            val timer = DelayTimer(autoHideDelay, 1)
            timer.onTick.addListener(myTimerListener)
            timer.start()
            delayTimer = timer
        }
        val target = target
        if (target != null) {
            val listener = target.visibilityChanged
            listener?.addListener(myTargetListener)
        }
        getOnMotion().addListener(myMotionListener)
    }

    override fun doStageRemoved() {
        getOnMotion().removeListener(myMotionListener)
        delayTimer?.onTick?.removeListener(myTimerListener)
        delayTimer = null
        val tween = fadeTween
        if (tween != null) {
            tween.cancel()
            // The tween is discarded along with its end listener, so a later fade builds a new
            // one.
            tween.removeAllListeners()
            fadeTween = null
        }
        super.doStageRemoved()
        val target = target
        if (target != null) {
            val listener = target.visibilityChanged
            listener?.removeListener(myTargetListener)
        }
        // Removal from the stage always ends in the finished event, guarded by isFinishing.
        finish()
    }

    private val myMotionListener = EventListener<PixiEvent> { e: PixiEvent? ->
        val event = e as PixiEvent
        if (event.isReleaseEvent()) {
            // A release gesture sets motion state 2 and withdraws the show request.
            motionState = 2
            onMotionStateChanged()
        }
    }

    private val myTimerListener = EventListener<Event> { e: Event? ->
        motionState = 1
        onMotionStateChanged()
    }

    private val myTargetListener = EventListener<Event> { updateFade() }

    override fun getName(): String = name2

    fun setSkin(value: TooltipSkin) {
        skin = value
        setNormalChild(skin)
    }

    /**
     * Public visibility changes snap alpha to 1 or 0. Fades call the base setVisible to avoid this
     * snap.
     */
    override fun setVisible(b: Boolean) {
        super.setVisible(b)
        alpha = if (b) 1f else 0f
    }

    fun getTooltipSkin(): TooltipSkin = skin

    fun setAutoHideDelay(value: Long) {
        autoHideDelay = value
    }

    override fun setColor(color: Int) {
        skin.setColor(color)
    }

    companion object {
    }
}
