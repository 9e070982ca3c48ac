/*
 * Checks that LocalTimeMonitor takes as its state the entry with the latest start hour not after
 * the moment's local hour, and wraps to the day's last entry before the first one. It also checks
 * that the state is read again when the moment changes or the list is replaced, and which switches
 * reach onStateChange.
 */
package app.sound

import org.robolectric.RuntimeEnvironment
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.time.Moment

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalTimeMonitorTest {

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
    }

    @Test
    fun stateFollowsTheLocalHourOfTheMomentAndWrapsOverMidnight() {
        val moment = Moment()
        moment.setTimeZone(2f)
        moment.setLocalRealHour(7f)
        moment.apply()
        val monitor = LocalTimeMonitor(moment)
        val changes = ArrayList<String>()
        monitor.onStateChange.add { changes.add(it.state) }
        // The list is given out of hour order, 22 before 6, and hour 7 still resolves to wake.
        monitor.setStates(listOf(LocalTimeEvent(22f, "sleep"), LocalTimeEvent(6f, "wake")))
        assertEquals("wake", monitor.currentStateName)

        moment.setLocalRealHour(23f)
        moment.apply()
        assertEquals("sleep", monitor.currentStateName)
        // Before the first state of the day the last one of the day before goes on.
        moment.setLocalRealHour(3f)
        moment.apply()
        assertEquals("sleep", monitor.currentStateName)
        moment.setLocalRealHour(6.5f)
        moment.apply()
        // Only the switches made by apply() are recorded: the wake chosen inside setStates is
        // absent, and hour 3 adds nothing because sleep goes on.
        assertEquals(listOf("sleep", "wake"), changes)
    }

    @Test
    fun shorterStatesAfterTheLastStateAreReadFromTheirStart() {
        val moment = Moment()
        moment.setLocalRealHour(23f)
        moment.apply()
        val monitor = LocalTimeMonitor(moment)
        monitor.setStates(listOf(LocalTimeEvent(6f, "wake"), LocalTimeEvent(12f, "noon"), LocalTimeEvent(22f, "sleep")))
        assertEquals("sleep", monitor.currentStateName)

        // At the same hour 23 with the new list, no entry starts at 22 any more, so the latest
        // start before 23 is evening at 20.
        monitor.setStates(listOf(LocalTimeEvent(6f, "wake"), LocalTimeEvent(20f, "evening")))
        assertEquals("evening", monitor.currentStateName)
    }
}
