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
import org.robolectric.shadows.ShadowLog
import stubs.server.StandInServer
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.climate.SeasonMap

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
        // Through every season, by night in rain or snow and then by day, its parts go on
        // without an error (an error in a frame fails the loop).
        val model = harness.momentModel
        for (season in SeasonMap.SEASONS) {
            for (night in listOf(true, false)) {
                model.day.debugSeasonId = season
                model.astro.sunMoonState.sun.elevation = if (night) -20.0 else 30.0
                model.weather.sky.precipitation.mode = if (!night) "no" else if (season == "winter") "snow" else "rain"
                model.requestDelta().apply { day = true; astro = true; weather = true }
                model.apply()
                var frames = 0
                harness.loop { !landscape.isSeasonLoading && ++frames > 10 }
            }
        }
        val errors = ShadowLog.getLogs().map { it.msg.orEmpty() }.filter { it.contains("[MpCrashlytics.Exception]") }
        assertTrue(errors.joinToString { it.lines().first() }, errors.isEmpty())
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
