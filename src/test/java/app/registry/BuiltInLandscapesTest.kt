package app.registry

import android.app.Application
import app.http.HttpClientHolder
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.options.GeneralSettings
import java.net.InetAddress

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
        HttpClientHolder.client = OkHttpClient.Builder().dns(object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        }).build()
        val harness = LandscapeHarness(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/6269131/2643743","latitude":"51.51","longitude":"-0.13","e_time_zone":"00:00"}}"""
        )
        GeneralSettings.userRootDomain = server.rootDomain
        // A place with its weather known: a breeze.
        harness.momentModel.weather.wind.speed.value = 3f
        val container = LandscapeContainer(harness.context)
        container.setSize(1080f, 1920f)
        harness.renderer.stage.addChild(container)
        harness.run(OpenLandscapeTask(container, id))
        container.validate()

        val landscape = container.getLandscape()
        assertEquals(className, landscape.javaClass.simpleName)
        assertEquals(id, landscape.requireInfo().id)
        assertTrue(landscape.isAttached)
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
            "town" to "TownLandscape", "seaside" to "SeasideLandscape", "airport" to "RunawayLandscape",
            "oriental" to "JapanLandscape", "valley" to "ValleyLandscape", "americana" to "AmericanaLandscape",
            "station" to "StationLandscape2", "ocean" to "OceanLandscape"
        ).map { arrayOf("com.yowindow." + it.first, it.second) }
    }
}
