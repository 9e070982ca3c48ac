package seaside

import android.app.Application
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.lib.mp.gl.landscape.core.LandscapePart

/** The seaside's yachts: they sail by day once the weather is warm enough. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FaunaSpawnerTest {
    /**
     * Port 0 lets the server take a free port. It is stopped after each test.
     */
    private val server = StandInServer(0).start()

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun yachtsSailWhenAFrostyDayWarmsUp() {
        val harness = LandscapeHarness.atServer(server)
        val model = harness.momentModel
        model.moment.setLocalRealHour(12f)
        model.weather.temperature.value = -5f
        val landscape = harness.openInContainer("com.yowindow.seaside")
        // Depth-first search of the part tree. It returns null when no part is a FaunaSpawner.
        fun find(part: LandscapePart): FaunaSpawner? =
            part as? FaunaSpawner ?: part.children.firstNotNullOfOrNull { find(it) }
        val spawner = checkNotNull(find(landscape.layers))
        assertTrue(spawner.children.isEmpty())

        model.weather.temperature.value = 20f
        // The weather flag in the requested delta is what apply passes on to the landscape's
        // parts.
        model.requestDelta().weather = true
        model.apply()
        assertTrue(spawner.children.isNotEmpty())
    }
}
