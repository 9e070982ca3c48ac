/*
 * Plays an asset sound through Robolectric's shadow MediaPlayer. It checks that playback starts
 * only once the main looper has run, then follows pause, resume and stop.
 */
package app.task

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.common.AppContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SoundTest {
    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        // Every source the shadow player opens gets a 1000 ms duration and no preparation delay,
        // so preparing can finish at the next looper idle.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @Test
    fun assetSoundLoadsThenPlaysAndPauses() {
        val sound = Sound.create(SoundManager("sound"), "yolib/airport_ambient_loop_1")
        sound.looping = true
        assertFalse(sound.getIsPlaying())

        // The sound is not playing until this idle runs the main looper's pending work.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sound.getIsPlaying())

        sound.setPaused(true)
        assertFalse(sound.getIsPlaying())
        sound.setPaused(false)
        assertTrue(sound.getIsPlaying())
        sound.stop()
        assertFalse(sound.getIsPlaying())
    }
}
