/*
 * Checks that a RadarPlayButton, built on a bare Application, swaps its drawable between the play
 * and pause icons on each click and fires the matching signal, starting with play.
 */
package yo.radar.view

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RadarPlayButtonTest {

    @Test
    fun clicksAlternatePlayAndPause() {
        val button = RadarPlayButton(RuntimeEnvironment.getApplication())
        val seen = mutableListOf<String>()
        button.playSignal.add { seen.add("play") }
        button.pauseSignal.add { seen.add("pause") }
        // A fresh button shows the play icon, so the first click means play.
        assertEquals(R.drawable.ic_play_circle_outline_white_v, shadowOf(button.drawable).createdFromResId)

        button.performClick()
        assertEquals(R.drawable.ic_pause_circle_outline_white_v, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        assertEquals(R.drawable.ic_play_circle_outline_white_v, shadowOf(button.drawable).createdFromResId)
        // The listeners only record what fired, so this order shows that the first click plays and
        // the second pauses.
        assertEquals(listOf("play", "pause"), seen)
    }
}
