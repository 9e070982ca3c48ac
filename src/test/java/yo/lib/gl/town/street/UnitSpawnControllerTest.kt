package yo.lib.gl.town.street

import android.app.Application
import app.common.AppContext
import app.sound.ClockController
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.event.EventListener

/**
 * The street's spawn timer: a spawn comes once its delay has run on the landscape's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UnitSpawnControllerTest {

    @Test
    fun scheduleWhileTheDelayRunsKeepsTheCountdown() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        val clock = ClockController()
        clock.setEnabled(true)
        val controller = UnitSpawnController(clock)
        controller.fixedDelay = 1000L
        var spawns = 0
        controller.onSpawn.add(object : EventListener<Any> {
            override fun onEvent(value: Any?) {
                spawns++
            }
        })
        controller.setExpectedUnitCount(1)
        // Five frames of 300 ms, with the street scheduling again on each.
        for (i in 0 until 5) {
            clock.setDelayTime(300L)
            controller.schedule()
        }
        assertTrue(spawns > 0)
    }
}
