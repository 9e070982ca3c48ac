/*
 * Slides a display object between where it stands and just outside the nearest edge of box, using
 * a 450 ms horizontal or vertical tween. box must be set before slideOut runs. direction decides
 * the path: the object either comes in from outside the box to its current spot, or leaves to
 * outside the box and is then hidden. When a slide ends, dispatcher sends the single shared
 * EndEvent; it also does so at once when the object is not on stage. isSliding is true from the
 * tween's setup until its end listener runs.
 */
package rs.lib.mp.pixi

import app.interpolation.Animation2
import app.interpolation.AnimationListener
import app.interpolation.Tween
import app.animation.SlideTweens
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box

class DobSlideController (private val dob: DisplayObject) {
    lateinit var box: Box
    /**
     * The current tween. slideOut replaces it and dispose clears it.
     */
    private var animation: Tween? = null
    var isSliding = false
        private set
    val dispatcher: Signal<Any> =
        Signal<Any>()

    /**
     * slideOut reads this both when it sets up the tween and when the tween ends, so changing it
     * mid-slide changes whether the object is hidden at the end.
     */
    var direction = DISPOSE_HOW_SLIDE_IN
    /**
     * Made once in init and reused for every dispatch.
     */
    private val endListener: EndEvent
    fun dispose() {
        animation!!.cancel()
        animation!!.removeAllListeners()
        animation = null
    }

    /** Whether a slide is animating now. */
    fun isRunning(): Boolean = animation?.isRunning() == true

    /** Stops a slide where it is; nothing happens when none runs. */
    fun cancel() {
        animation?.cancel()
    }

    fun slideOut() {
        val animation = animation
        if (animation != null && animation.isRunning()) {
            animation.cancel()
        }
        // Off stage no tween is made: listeners get the end event at once, and isSliding and
        // visibility stay as they were.
        if (dob.stage == null) {
            dispatcher.dispatch(endListener)
            return
        }
        isSliding = true
        // Find the box edge nearest to the dob: 1 - left, 2 - right, 3 - top, 4 - bottom
        var nearest: Float = dob.x
        var x: Float = 0 - (dob.x + DisplayUtils.getWidth(dob))
        val right = box.width - (dob.x + DisplayUtils.getWidth(dob))
        var edge: Int
        if (right < nearest) {
            x = box.width.toFloat()
            nearest = right
            edge = 2
        } else {
            edge = 1
        }
        val top = dob.y
        // Only the coordinate on the winning edge's axis is used later.
        var y: Float
        if (top < nearest) {
            y = -(dob.y + DisplayUtils.getHeight(dob))
            edge = 3
            nearest = top
        } else {
            y = 0f
        }
        if (box.height - (dob.y + DisplayUtils.getHeight(dob)) < nearest) {
            y = box.height.toFloat()
            edge = 4
        }
        val horizontal: Boolean = edge == 1 || edge == 2
        // For slide-in the object jumps to the off-box spot and its old coordinate becomes the
        // tween target. For slide-out it tweens from where it stands to the off-box spot.
        if (direction == DISPOSE_HOW_SLIDE_IN) {
            // Start outside the box and slide back to the current position
            if (horizontal) {
                val tmp = dob.x
                dob.x = x
                x = tmp
            } else {
                val tmp = dob.y
                dob.y = y
                y = tmp
            }
        }
        this.animation?.cancel()
        val animation2: Tween
        val toPoint: Float
        if (horizontal) {
            animation2 = SlideTweens.slideHorizontal(dob)
            toPoint = x
        } else {
            animation2 = SlideTweens.slideVertical(dob)
            toPoint = y
        }
        this.animation = animation2
        animation2.setDuration(450)
        animation2.addListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation2) {
                isSliding = false
                dispatcher.dispatch(endListener)
                if (direction == DISPOSE_HOW_SLIDE_OUT) {
                    dob.setVisible(false)
                }
            }
        })
        // Made visible before the start so a slide-in can be seen; slide-out hides it only in the
        // end listener.
        dob.setVisible(true)
        animation2.setTarget(toPoint)
        animation2.start()
    }

    inner class EndEvent() : Event("DobSlideController") {

    }

    companion object {
        const val DISPOSE_HOW_SLIDE_IN = 1
        const val DISPOSE_HOW_SLIDE_OUT = 2
    }

    init {
        endListener = EndEvent()

    }
}
