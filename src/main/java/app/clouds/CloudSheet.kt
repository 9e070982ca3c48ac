/*
 * Holds the shared state of a GL-drawn cloud layer: a cover gradient, a play flag and a
 * gradientValid mark. Subclasses supply the per-layer setters and doValidate. Rebuild requests go
 * through one scheduled call, invalidator, which later runs validator and so doValidate. A
 * gradient must be set with setGradient or setCoverGradient before coverGradient or
 * requireCoverGradient is read.
 */
package app.clouds

import color.SunlightSample
import app.common.Task2
import gradient.GradientControlPoint
import kotlin.math.min
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.thread.ThreadBoundCall

abstract class CloudSheet : GlRenderable() {
    var isPlay = false
    private lateinit var _coverGradient: ArrayList<GradientControlPoint>
    protected var gradientValid = true

    /**
     * Wraps doValidate as a task, so the invalidator can run it later instead of inline.
     */
    private val validator = object : Task2 {
        override fun run() {
            doValidate();
        }
    }

    private val invalidator = ThreadBoundCall(validator, "DoubleBitmapCloudSheet")

    protected abstract fun doValidate()


    override fun doDispose() {
        // Cancels and resets any queued validation before the base class disposes.
        invalidator.cancelPending()
        invalidator.onReset()
        super.doDispose()
    }

    fun setGradient(gradient: ArrayList<GradientControlPoint>) {
        setCoverGradient(gradient)
        // There is no invalidate call here, so the new colours wait for some other trigger.
        // invalidateGradient both marks and schedules.
        gradientValid = false
    }

    protected fun setCoverGradient(gradient: ArrayList<GradientControlPoint>) {
        this._coverGradient = gradient
    }

    /**
     * Throws UninitializedPropertyAccessException if no gradient was ever set, because the backing
     * field is lateinit.
     */
    val coverGradient: ArrayList<GradientControlPoint>
        get() = requireCoverGradient()


    /**
     * Builds two white stops at positions 128 and 255, and clamps the second stop's alpha to at
     * most 1.
     */
    fun createDefaultGradient(): ArrayList<GradientControlPoint> {
        val c0 = SunlightSample(0xffffff, 0f)
        val c1 = SunlightSample(0xffffff, 1f)

        val gradientStops: ArrayList<GradientControlPoint> = arrayListOf()

        gradientStops.add(GradientControlPoint(c0.color, 128 * 1f, c0.alpha))
        gradientStops.add(GradientControlPoint(c1.color, 255 * 1f, min(1f, c1.alpha)))

        return gradientStops
    }

    fun invalidateGradient() {
        this.gradientValid = false
        invalidate()
    }

    abstract fun setBackgroundAlpha(index: Int, alpha: Float)

    abstract fun setLayerOpacity(index: Int, opacity: Float)

    abstract fun setSpeed(index: Int, xSpeed: Float, ySpeed: Float)

    abstract fun setViewport(width: Int, height: Int)

    /** The sheet's size in pixels (its viewport). */
    fun setSize(width: Int, height: Int) = setViewport(width, height)

    /** Drifts layer [index] by x, y (its speed). */
    fun setOffset(index: Int, x: Float, y: Float) = setSpeed(index, x, y)

    /** The colour and alpha of the top (cloud) layer. */
    abstract fun setTopLayerColor(color: Int, alpha: Float)

    /** The colour and alpha of the bottom (background) layer. */
    abstract fun setBottomLayerColor(color: Int, alpha: Float)

    protected fun requireCoverGradient() = _coverGradient

    protected fun invalidate() {
        invalidator.reschedule()
    }

    fun playAt(index: Int) {
        setBackgroundAlpha(index, 1f)
    }

    fun stepTo(index: Int) {
        setLayerOpacity(index, 1f)
    }
}
