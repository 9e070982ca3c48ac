/*
 * Drives a RadarTimeControlBar inside a themed activity. Its seek bar is given three frames and
 * marked loaded. The bar is then measured and laid out 1000 pixels wide. Finally, a single move at
 * the right end of the axis must report the last frame as a user change.
 */
package yo.radar.view

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import timeline.TimeLineValue
import yo.app.R

/** The radar's time line: a step per frame, and a drag along it picks the frame under the finger. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RadarTimeControlBarTest {
    @Test
    fun dragAlongTheTimeLinePicksTheFrameUnderTheFinger() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // setTheme runs before setup(), ahead of onCreate, so the activity and the bar built from
        // it use MainTheme.
        controller.get().setTheme(R.style.MainTheme)
        val activity = controller.setup().get()
        val bar = RadarTimeControlBar(activity)
        activity.setContentView(bar)
        val timeLine = bar.getTimeLineSeekBar()
        timeLine.setValues(listOf(
            TimeLineValue("10:00", false, 0L, 0f),
            TimeLineValue("10:10", false, 600_000L, 0.5f),
            TimeLineValue("LIVE", true, 1_200_000L, 1f)
        ))
        // Nothing to seek while the frames are loading.
        assertFalse(timeLine.canSeek())
        // canSeek is checked again only after the bar has a size and the main looper has run its
        // posted work.
        timeLine.setState(TimeLineSeekBar.LoadState.LOADED)
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST))
        // The height comes from measuring with AT_MOST 400, and the width is exactly 1000, so the
        // axis has a real length to map touches onto.
        bar.layout(0, 0, 1000, bar.measuredHeight)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(timeLine.canSeek())

        val picked = ArrayList<Int>()
        timeLine.setProgressChangeListener(object : TimeLineSeekBar.ProgressChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user-driven changes are recorded, so progress set by code never lands in
                // picked.
                if (fromUser) picked.add(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        val withLabel = timeLine.getSeekBarWithLabel()
        val location = IntArray(2)
        withLabel.getLocationOnScreen(location)
        // The axis end in screen x is the view's left on screen plus the axis start and width.
        // With three values, that point maps to index 2, the LIVE frame.
        val axisEnd = (location[0] + withLabel.getAxisStart() + withLabel.getAxisWidth()).toFloat()

        timeLine.startSeeking()
        // A single ACTION_MOVE after startSeeking(), with no ACTION_DOWN, is expected to change
        // the progress.
        timeLine.handleTouch(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, axisEnd, 10f, 0))
        // Exactly one user change, to 2, and the labelled seek bar shows the same progress.
        assertEquals(listOf(2), picked)
        assertEquals(2, withLabel.getProgress())
    }
}
