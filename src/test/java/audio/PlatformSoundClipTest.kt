/*
 * Checks that a clip started while the platform sound pool is muted is held back, and that it
 * plays once the pool is unmuted. The shadow's playback records show what was actually played.
 */
package audio

import android.app.Application
import android.os.Looper
import app.common.AppContext
import app.task.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSoundPool
import stubs.audio.AssetSoundPool

/** A clip of the platform pool, whose records (ShadowSoundPool's) show what was played. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [AssetSoundPool::class])
class PlatformSoundClipTest {
    @Test
    fun clipStartedWhileMutedPlaysOnUnmute() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val pool = PlatformSoundPool(SoundManager("sound"))
        // soundPool is private, so it is read by reflection; renaming that field breaks this test.
        val field = PlatformSoundPool::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
        val records: ShadowSoundPool = Shadow.extract(field.get(pool))

        pool.setMuted(true)
        // The clip name is expected at sound/yolib/goat.mp3, made from the manager's sound folder,
        // the name and an .mp3 extension.
        pool.getSound("yolib/goat").start()
        // Idling the main looper runs anything posted, so zero playbacks means the muted start
        // issued none, not just a delayed one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, records.getPathPlaybacks("sound/yolib/goat.mp3").size)

        pool.setMuted(false)
        // This is checked right after setMuted(false), with no idle in between, so the held-back
        // clip is expected to play within that call.
        assertEquals(1, records.getPathPlaybacks("sound/yolib/goat.mp3").size)
    }
}
