package app.registry

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Each built-in landscape opened as the window opens it: the registry's factory through
 * OpenLandscapeTask into a landscape container on the stage, its own parts attached and started.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(application = Application::class)
class BuiltInLandscapesTest(private val id: String, private val className: String) {
    private val server = StandInServer(0).start()

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun opensWithItsPartsAttached() {
        val harness = LandscapeHarness.atServer(server)
        val landscape = harness.openInContainer(id)
        assertEquals(className, landscape.javaClass.simpleName)
        assertEquals(id, landscape.requireInfo().id)
        assertTrue(landscape.isAttached)
        // Its season's art is in place.
        harness.loop { !landscape.isSeasonLoading }
        assertFalse(landscape.isSeasonLoading)
        val parts = ArrayList<LandscapePart>()
        fun walk(part: LandscapePart) {
            parts.add(part)
            part.children.filter { it.isVisible }.forEach { walk(it) }
        }
        walk(landscape.layers)
        // The sky has no land; every other landscape has parts of its own in or beside its view.
        val own = landscape.view.contentPart.children.size + landscape.rootPart.children.size - 1
        assertTrue("no parts of its own", id.endsWith("sky") || own > 0)
        val idle = parts.filter { !it.isAttached || !it.isStarted }
        assertTrue("not attached: $idle", idle.isEmpty())
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun ids() = listOf(
            "village" to "VillageLandscape", "village2" to "SummerLandscape", "sky" to "SkyLandscape",
            "seaside" to "SeasideLandscape", "airport" to "RunawayLandscape", "oriental" to "JapanLandscape",
            "valley" to "ValleyLandscape", "ocean" to "OceanLandscape", "town" to "TownLandscape",
            "americana" to "AmericanaLandscape", "station" to "StationLandscape2"
        ).map { arrayOf("com.yowindow." + it.first, it.second) }
    }
}
