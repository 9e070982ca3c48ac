package input

import android.view.MotionEvent
import rs.lib.mp.pixi.PixiEvent

/**
 * A touch of the GL surface as the stage takes it: the Android event with the time it came in.
 * The pointer reads follow MotionEvent: getFloatValue/getFloatAxis are a pointer's x/y by index,
 * getIntAxis its id, getIntValue the index of an id (-1 when gone), getSource the pointer count.
 */
class TimedMotionEvent(event: MotionEvent, time: Long) :
    PixiEvent(event.actionMasked, event.x, event.y, time) {

    private val motionEvent: MotionEvent = event

    init {
        nativeEvent = event
    }

    override fun getActionCode(): Int = motionEvent.actionMasked

    override fun getIntValue(index: Int): Int = motionEvent.findPointerIndex(index)

    override fun getSource(): Int = motionEvent.pointerCount

    override fun getIntAxis(index: Int): Int = motionEvent.getPointerId(index)

    override fun getFloatValue(index: Int): Float = motionEvent.getX(index)

    override fun getFloatAxis(index: Int): Float = motionEvent.getY(index)
}
