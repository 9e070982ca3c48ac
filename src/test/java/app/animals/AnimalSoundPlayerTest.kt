package app.animals

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import app.task.SoundManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import java.time.Duration

/**
 * The farm's sounds: once started, the player asks its pool for one clip after another, 0 to 2 s
 * apart; in its first 15 s only the birds' tweets; stopped, it asks for none. The clips are not
 * shipped, so the pool logs each one it cannot load, and that log shows what was asked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnimalSoundPlayerTest {
    @After
    fun tearDown() {
        App.glThreadController = null
    }

    @Test
    fun tweetsFollowOneAnotherUntilStopped() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        App.glThreadController = controller
        val player = AnimalSoundPlayer(SoundManager("sound"))

        player.start()
        passSeconds(20)
        val asked = askedClips()
        assertTrue("clips asked: $asked", asked.size >= 10)
        assertTrue("clips asked: $asked", asked.all { it.startsWith("assets://sound/yolib/multi_tweet-") })

        player.stop()
        ShadowLog.clear()
        passSeconds(5)
        assertTrue(askedClips().isEmpty())
    }

    private fun passSeconds(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    private fun askedClips() = ShadowLog.getLogsForTag("PlatformSoundPool")
        .mapNotNull { Regex("path=([^,]+)").find(it.msg)?.groupValues?.get(1) }
}
