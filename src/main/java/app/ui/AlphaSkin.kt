package app.ui

import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sized
import kotlin.math.PI
import kotlin.math.cos

/**
 * A control's background: its content (by default a plain colour quad) stretched over its whole
 * size, lighter while pressed and half see-through while alphaEnabled (overflowing).
 *
 * The skin can be highlighted (activate(), setAlphaFromTheme()) to draw attention, its alpha can
 * be reversed for a highlight state and restored with resetAlpha(), and play() pulses it until
 * stop().
 */
open class AlphaSkin(val content: DisplayObject? = ColorQuad()) : Box(), IPressable {
    protected var pressed = false
        private set
    var alphaEnabled = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * The content's colour; -1 leaves the content's own colour.
     */
    var backgroundColor = -1
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var cornerRadius = 0
    var borderAlpha = 0f
    var shadowAlpha = 0f

    /**
     * True while the skin is highlighted by activate() or setAlphaFromTheme().
     */
    var isHighlighted = false
        private set
    private var savedAlpha = Float.NaN
    private var pulseTimer: DelayTimer? = null
    private val pulseListener = EventListener<Event> { onPulseTick() }

    init {
        content?.let { addChild(it) }
    }

    override fun setPressed(pressed: Boolean) {
        if (this.pressed == pressed) return
        this.pressed = pressed
        invalidate()
    }

    fun setOverflowing(value: Boolean) {
        alphaEnabled = value
    }

    fun activate() {
        if (isHighlighted) return
        isHighlighted = true
        invalidate()
    }

    fun deactivate() {
        if (!isHighlighted) return
        isHighlighted = false
        invalidate()
    }

    /**
     * Highlights the skin with the theme's pressed look until resetAlpha().
     */
    fun setAlphaFromTheme() {
        activate()
    }

    /**
     * Turns the skin's alpha into its complement (a hidden skin shows, a shown one hides) until
     * resetAlpha().
     */
    fun reverseAlpha() {
        if (savedAlpha.isNaN()) savedAlpha = alpha
        alpha = 1f - savedAlpha
    }

    /**
     * Undoes reverseAlpha() and the highlight.
     */
    fun resetAlpha() {
        if (!savedAlpha.isNaN()) {
            alpha = savedAlpha
            savedAlpha = Float.NaN
        }
        deactivate()
    }

    fun isPlaying(): Boolean = pulseTimer?.isRunning == true

    /**
     * Pulses the skin's alpha between its own value and a quarter of it, once a second, until stop().
     */
    fun play() {
        if (isPlaying()) return
        if (savedAlpha.isNaN()) savedAlpha = alpha
        val timer = pulseTimer ?: DelayTimer(PULSE_FRAME_MS).also {
            it.onTick.add(pulseListener)
            pulseTimer = it
        }
        timer.reset()
        timer.start()
    }

    fun stop() {
        val timer = pulseTimer ?: return
        if (!timer.isRunning) return
        timer.stop()
        resetAlpha()
    }

    private fun onPulseTick() {
        val timer = pulseTimer ?: return
        val phase = (timer.tickCount * PULSE_FRAME_MS % PULSE_PERIOD_MS).toFloat() / PULSE_PERIOD_MS
        val k = (1f + cos(2 * PI * phase).toFloat()) / 2f
        alpha = savedAlpha * (0.25f + 0.75f * k)
    }

    override fun doDispose() {
        pulseTimer?.let {
            it.onTick.remove(pulseListener)
            it.dispose()
        }
        pulseTimer = null
        super.doDispose()
    }

    override fun doLayout() {
        val content = content ?: return
        (content as? Sized)?.setSize(width, height)
        if (backgroundColor != -1) {
            content.setColor(backgroundColor)
        } else {
            content.setColor(if (pressed || isHighlighted) PRESSED_COLOR else COLOR)
        }
        content.alpha = if (alphaEnabled) 0.5f else 1f
    }

    companion object {
        const val COLOR = 0x2a4d73
        const val PRESSED_COLOR = 0x5b8fc7
        private const val PULSE_FRAME_MS = 16L
        private const val PULSE_PERIOD_MS = 1000L
    }
}
