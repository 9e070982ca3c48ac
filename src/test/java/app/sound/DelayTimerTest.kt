/*
 * Drives DelayTimer on Robolectric's main looper, whose clock moves only through idleFor, so each
 * tick can be checked at an exact millisecond. The tests check that the first tick comes at the
 * full delay, that none come after the repeat count or after stop, and that after reset the next
 * one is a whole delay away.
 */
package app.sound

import org.robolectric.RuntimeEnvironment
import app.common.AppContext
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DelayTimerTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
    }

    @Test
    fun ticksEachDelayAndStopsAfterItsRepeats() {
        val timer = DelayTimer(1000L, 3)
        var ticks = 0
        timer.onTick.add { ticks++ }
        timer.start()

        looper.idleFor(Duration.ofMillis(999))
        assertEquals(0, ticks)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(1, ticks)
        // With a 1000 ms delay and 3 repeats, ticks fall at 1000, 2000 and 3000, so idling on to
        // 6000 finds three ticks and a timer that has stopped itself.
        looper.idleFor(Duration.ofMillis(5000))

        assertEquals(3, ticks)
        assertFalse(timer.isRunning)
    }

    @Test
    fun stopEndsTheTicksAndResetWaitsTheWholeDelayAgain() {
        val timer = DelayTimer(100L)
        var ticks = 0
        timer.event.add { ticks++ }
        timer.start()
        looper.idleFor(Duration.ofMillis(250))
        assertEquals(2, ticks)

        // The reset at 280 drops the tick that was due at 300, and the next one falls 100 ms after
        // the reset, at 380, which the 80 and 20 ms idles bracket.
        looper.idleFor(Duration.ofMillis(30))
        timer.reset()
        looper.idleFor(Duration.ofMillis(80))
        assertEquals(2, ticks)
        looper.idleFor(Duration.ofMillis(20))
        assertEquals(3, ticks)

        timer.stop()
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(3, ticks)
        assertFalse(timer.isRunning)
        timer.start()
        assertTrue(timer.isRunning)
    }
}
