package app.animals

import android.app.Application
import android.media.SoundPool
import android.os.Looper
import app.common.AppContext
import app.task.SoundManager
import audio.PlatformSoundPool
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSoundPool
import stubs.audio.AssetSoundPool
import java.time.Duration

/**
 * The farm's sounds: once started, the player asks its pool for one clip after another, 0 to 2 s
 * apart; in its first 15 s only the birds' tweets; stopped, it asks for none. The platform pool's
 * records (ShadowSoundPool's, loads from assets by [AssetSoundPool]) show what was played.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [AssetSoundPool::class])
class AnimalSoundPlayerTest {
    @Test
    fun tweetsFollowOneAnotherUntilStopped() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val player = AnimalSoundPlayer(SoundManager("sound"))

        player.start()
        passSeconds(20)
        val played = playedClips(player)
        assertTrue("clips played: $played", played.size >= 10)
        assertTrue("clips played: $played", played.all { it.startsWith("multi_tweet-") })

        player.stop()
        pool(player).clearPlayed()
        passSeconds(5)
        assertTrue(playedClips(player).isEmpty())
    }

    private fun passSeconds(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    private fun pool(player: AnimalSoundPlayer): ShadowSoundPool {
        val field = PlatformSoundPool::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
        return Shadow.extract(field.get(player.channel()) as SoundPool)
    }

    /** Each play of a shipped clip, by file name. */
    private fun playedClips(player: AnimalSoundPlayer): List<String> {
        val pool = pool(player)
        return RuntimeEnvironment.getApplication().assets.list("sound/yolib")!!
            .flatMap { name -> List(pool.getPathPlaybacks("sound/yolib/$name").size) { name } }
    }
}
