/*
 * Fakes a turn of a display object about a vertical axis by scaling its x axis from the rotation
 * angle. A 33 ms DelayTimer drives onTick, which steps rotation toward targetRotation and rebuilds
 * the object's custom transform; rotateToMin and rotateToMax set the goal and start the timer. The
 * target's original position and translation are saved when it is attached and put back when
 * another target replaces it.
 */
package yo.lib.mp.gl.house

import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.PointF2

/**
 * Helper class to animate rotation of a display object.
 *
 */
class RotationAnimator
/**
 * @param displayObject animation target
 */
(displayObject: DisplayObject? = null) {
    private var target: DisplayObject? = null
    private var rotation = 0f
    private var targetRotation = 0f
    /**
     * Target display object location before animation.
     */
    private lateinit var location: PointF2
    private var minRotation = 0f
    /**
     * deg per sec
     */
    private var speed = 540f
    /**
     * Target display object offset before animation.
     */
    private val offset = PointF2()
    private var maxRotation = 180f
    private var side = 1
    private val onTick = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            this@RotationAnimator.onTick()
        }
    }

    private val timer = DelayTimer(33)

    init {
        if (displayObject != null) {
            applyTarget(displayObject)
        }
        timer.event.addListener(onTick)
    }

    // Saves the location and translation offset so that updateTransform can place the object from
    // its original spot, and restores them on the old target before switching.
    private fun applyTarget(value: DisplayObject) {
        val old = target
        if (old != null) {
            if (old === value) {
                return
            }
            //restore properties affected by transform
            old.x = location.x
            old.y = location.y
            DisplayUtils.setTranslationX(old, offset.x)
            DisplayUtils.setTranslationY(old, offset.y)
        }
        target = value
        value.customTransform = Matrix2.create()
        location = PointF2(value.x, value.y)
        DisplayUtils.getTranslation(value, offset)
    }

    private fun updateTransform() {
        val target = target ?: return
        val transform = checkNotNull(target.customTransform)
        // The x scale is -((rotation - 90) / 90): 0 degrees gives 1, 90 gives 0 and 180 gives -1,
        // a full mirror. Side 1 scales about the local origin and then moves to location minus
        // pivot. Side 2 first shifts by -offset.x so the scale centres on the offset, then moves
        // back by it.
        if (side == 1) {
            Matrix2.identity(transform)
            Matrix2.translate(transform, 0.0f, 0.0f)
            Matrix2.scale(transform, -((rotation - 90) / 90), 1.0f)
            Matrix2.translate(transform, location.x - target.pivotX, location.y - target.pivotY)
        } else if (side == 2) {
            Matrix2.identity(transform)
            Matrix2.translate(transform, -offset.x, 0.0f)
            Matrix2.scale(transform, -((rotation - 90) / 90), 1.0f)
            Matrix2.translate(transform, location.x + offset.x - target.pivotX, location.y - target.pivotY)
        }

        target.customTransformUpdated()
    }

    // Returns without starting the timer when rotation is already at or below the goal;
    // minRotation stays 0.
    fun rotateToMin() {
        if (rotation <= minRotation) return
        targetRotation = minRotation
        timer.start()
    }

    // Removes the tick listener before stopping, so no tick runs after disposal; the target's
    // transform is left as it is.
    fun dispose() {
        timer.event.removeListener(onTick)
        timer.stop()
    }

    fun rotateToMax() {
        if (rotation >= maxRotation) return
        targetRotation = maxRotation
        timer.start()
    }

    fun setTarget(value: DisplayObject) {
        if (target === value) return
        applyTarget(value)
        updateTransform()
    }

    fun setMaxRotation(value: Float) {
        if (maxRotation == value) return
        maxRotation = value
        updateTransform()
    }

    fun setSide(value: Int) {
        if (side == value) return
        side = value
        updateTransform()
    }

    fun setEnabled(enabled: Boolean) {
        timer.setEnabled(enabled)
    }

    fun onTick() {
        val pt = timer.delay
        // The tick interval in milliseconds to degrees; at 540 deg per sec a 33 ms tick turns about 17.8
        // degrees, so 0 to 180 takes about a third of a second.
        val ds = speed * pt / 1000
        // An overshoot is clamped to the goal and stops the timer, so the last tick lands exactly
        // on targetRotation.
        if (targetRotation > rotation) {
            rotation += ds
            if (rotation > targetRotation) {
                timer.stop()
                rotation = targetRotation
            }
        } else if (targetRotation < rotation) {
            rotation -= ds
            if (rotation < targetRotation) {
                timer.stop()
                rotation = targetRotation
            }
        } else {
            timer.stop()
        }
        updateTransform()
    }

    companion object {
    }
}
