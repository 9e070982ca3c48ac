/*
 * A horizontal bar, inflated from a layout, holding a play button and a TimeLineSeekBar; it
 * decides which touches near the seek bar go to the seek bar. onInterceptTouchEvent claims an
 * ACTION_DOWN that isTouchOnSeekBar accepts and sets dragging. The rest of that gesture then
 * reaches handleTouch through the touch listener, which forwards DOWN and MOVE to the seek bar's
 * tracking methods. An UP clears dragging and stops tracking. The child views are looked up by id
 * on every call.
 */
package yo.radar.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import app.log2.Log2
import yo.app.R

class RadarTimeControlBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {
    private var intercepting = true
    private var dragging = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        LayoutInflater.from(context).inflate(R.layout.view_radar_time_control_bar, this, true)
        setOnTouchListener(this::handleTouch)
    }

    /**
     * Only handles events when onInterceptTouchEvent claimed the gesture, because handleTouchEvent
     * returns false unless dragging is set.
     */
    private fun handleTouch(v: View?, ev: MotionEvent): Boolean {
        return handleTouchEvent(ev)
    }

    private fun isTouchOnSeekBar(ev: MotionEvent): Boolean {
        // if touch is within graph bounds let it be handled from there
        if (getTimeLineSeekBar().isTouchInGraph(ev))
            return false

        val seekBar = getTimeLineSeekBar().getSeekBarWithLabel().getSeekBar()
        val location = IntArray(2)
        this@RadarTimeControlBar.getLocationOnScreen(location)
        val seekLocation = IntArray(2)
        seekBar.getLocationOnScreen(seekLocation)

        // Screen coordinates where the seek bar's content starts once its padding is skipped.
        val lx = (seekLocation[0] + seekBar.paddingLeft).toFloat()
        val ry = (seekLocation[1] + seekBar.paddingTop).toFloat()
        val withinX = ev.rawY < ry && ev.rawY > location[1]
        val withinY = ev.x > lx && ev.x < lx + getTimeLineSeekBar().getSeekBarWithLabel().getAxisWidth()

        // same x as in title but below axis
        val condA = ev.rawY > ry + seekBar.height && ev.rawY < ry + this@RadarTimeControlBar.height

        val seekBarSection = getSeekBarSection()
        seekBarSection.getLocationOnScreen(location)

        // same y as in the seekbar section
        val condY = ev.rawY >= location[1] && ev.rawY <= location[1] + seekBarSection.height
        val condXleft = ev.rawX <= lx && ev.rawX >= location[0]
        val condXright = ev.rawX >= lx + getTimeLineSeekBar().getSeekBarWithLabel().getAxisWidth() &&
                ev.rawX <= location[0] + seekBarSection.width

        // True for four zones: above the seek bar's content within the axis span; below the seek
        // bar within the axis span; or left or right of the axis inside the seek bar section's
        // height.
        return (withinX && withinY) || (condA && withinY) || (condXleft && condY) || (condXright && condY)
    }

    fun handleTouchEvent(ev: MotionEvent): Boolean {
        if (!dragging)
            return false

        if (isTouchOnSeekBar(ev)) {
            Log2.logVerbose(TAG, "onTouch: action=%d", ev.action)

            when(ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    getTimeLineSeekBar().startTracking()
                    getTimeLineSeekBar().trackTouch(ev)
                    return true}
                MotionEvent.ACTION_MOVE -> {
                    getTimeLineSeekBar().trackTouch(ev)
                    return true}
                MotionEvent.ACTION_UP -> {
                    dragging = false
                    getTimeLineSeekBar().stopTracking()
                    return true}
            }
        }
        // An UP outside the accepted zones still ends the drag, so tracking started on DOWN is
        // always stopped.
        if (ev.action == MotionEvent.ACTION_UP) {
            dragging = false
            getTimeLineSeekBar().stopTracking()
        }
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!intercepting)
            return false

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Only a DOWN can start interception; returning true sends the rest of the gesture
                // to this view's touch listener.
                if (isTouchOnSeekBar(ev)) {
                    Log2.logVerbose(TAG, "onInterceptTouchEvent: intercepting action=%d", ev.action)
                    dragging = true
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                dragging = false
                return false
            }
        }
        // Any other action that gets here, such as a MOVE before a claim, leaves dragging cleared.
        dragging = false
        return false
    }
    @SuppressLint("WrongViewCast")
    private fun getSeekBarSection(): View {
        return findViewById<View>(R.id.seek_bar_section)
    }

    fun getPlayButton(): RadarPlayButton {
        return findViewById<RadarPlayButton>(R.id.btn_action)
    }

    fun getTimeLineSeekBar(): TimeLineSeekBar {
        return findViewById<TimeLineSeekBar>(R.id.sb_current_time)
    }

    fun setPlayVisible(visible: Boolean) {
        // GONE also removes the button's space from the horizontal layout.
        getPlayButton().visibility = if(visible) View.VISIBLE else View.GONE
    }

    companion object {
        private const val TAG = "YoRadar::RadarTimeControlBar"
    }
}
