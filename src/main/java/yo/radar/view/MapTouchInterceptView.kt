package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import rs.lib.mp.event.Signal
import app.log2.Log2
import rs.lib.mp.pixi.PointF2
import kotlin.math.abs

/**
 * Overlays the map and only watches touches. onInterceptTouchEvent always returns false, so every
 * event still reaches the children.
 */
class MapTouchInterceptView constructor(
    context: Context, attributeSet: AttributeSet?
): FrameLayout(context, attributeSet) {

    /**
     * Callback to be invoked for each MotionEvent till we understand where it has to go (map or
     * control bar). Must return true in case a meteo tile has been hit
     */
    var interceptListener: ((MotionEvent) -> Boolean)? = null

    /**
     * Signal that a tile in map under this view has been clicked
     */
    val tileClickSignal = Signal<MotionEvent>()

    var interceptor: ((MotionEvent) -> Boolean)?
        get() = interceptListener
        set(value) {
            interceptListener = value
        }

    val onTap: Signal<MotionEvent>
        get() = tileClickSignal

    // a slippery finger can move during each click, so use a configured min threshold for movement
    private var touchSlop: Int = 0
    private var touchOrigin: PointF2? = null
    private var tileHit = false

    init {
        initTouchSlop()
    }

    private fun initTouchSlop() {
        val vc = ViewConfiguration.get(context)
        touchSlop = vc.scaledTouchSlop
    }

    private fun resetInterception() {
        Log2.logVerbose(TAG, "resetInterceptionStatus")
        tileHit = false
        touchOrigin = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        tileClickSignal.removeAll()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                interceptListener?.let {
                    // The listener is asked once per gesture, on the down event. Its answer
                    // decides whether the rest of the gesture is tracked as a tile tap.
                    tileHit = it(e)
                    if (tileHit) {
                        touchOrigin = PointF2(e.x, e.y)
                        Log2.logVerbose(TAG, "onInterceptTouchEvent: tile hit")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tileHit) return false

                // Never null here: touchOrigin is set whenever tileHit becomes true.
                val origin = checkNotNull(touchOrigin)
                val deltaX = abs(e.x - origin.x)
                val deltaY = abs(e.y - origin.y)

                // Both axes must stay under touchSlop for the tap to survive. For example, with a
                // slop of 8 px, a move of (5, 3) keeps it and a move of (9, 0) cancels it.
                if (deltaX < touchSlop && deltaY < touchSlop) {
                    // movement is too small to reset a touch. Adjust origin to avoid as touchslop creeps
                    origin.x = e.x
                    origin.y = e.y
                    return false
                }
                Log2.logVerbose(TAG, "onTouch: tile touch cancel")
                // Past the slop the gesture counts as a drag. Clearing tileHit makes the later
                // MOVE and UP return early, so no click is dispatched.
                resetInterception()

            }
            MotionEvent.ACTION_UP -> {
                if (!tileHit) return false
                // a tile has been clicked
                Log2.logVerbose(TAG, "onTouch: tile click performed")
                tileClickSignal.dispatch(e)
            }
        }
        return false
    }
    companion object {
        private const val TAG = "YoRadar::MapTouchInterceptView"
    }
}
