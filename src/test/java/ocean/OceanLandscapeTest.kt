package ocean

import yo.host.HostStart
import android.app.Application
import app.belneto.OceanSoundController
import app.http.HttpClientHolder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Dns
import okhttp3.OkHttpClient
import rs.lib.mp.file.FilePath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.lib.mp.model.options.GeneralSettings
import java.net.InetAddress

/**
 * The ocean opened as a built-in landscape, its files from the stand-in appdata server: its water
 * is in the landscape, ships sail on it, and they are hidden when the sea freezes in winter.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OceanLandscapeTest {
    private val server = StandInServer(0).start()

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun oceanOpensWithShipsOnItsWaterAndHidesThemUnderWinterIce() {
        HttpClientHolder.client = OkHttpClient.Builder().dns(object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        }).build()
        val harness = LandscapeHarness(HostStart.LONDON_INFO)
        GeneralSettings.userRootDomain = server.rootDomain
        // Registers a constructor under the id, so open builds an OceanLandscape for it.
        harness.context.factories["com.yowindow.ocean"] = { OceanLandscape() }
        val landscape = harness.open("com.yowindow.ocean") as OceanLandscape
        assertEquals("com.yowindow.ocean", landscape.requireInfo().id)
        val life = landscape.oceanLifePart
        assertTrue(life.isAttached)
        // The water layer sits two levels below the landscape in the display tree.
        assertSame(landscape, landscape.waterLayer.parent?.parent)
        // The yacht of the first opens at least.
        assertTrue(life.container.children.isNotEmpty())

        val info = landscape.landscapeInfo
        // The ice flag travels through the landscape info's custom JSON and takes effect after
        // apply.
        info.customJson = JsonObject(mapOf("ice" to JsonPrimitive(true)))
        info.apply()
        harness.loop { landscape.waterLayer.isIceEnabled() }
        // With ice on but no winter, the ship life stays attached.
        assertNotNull(life.parent)
        // Forcing the winter season is expected to detach the life part from its parent.
        harness.momentModel.day.debugSeasonId = "winter"
        harness.loop { life.parent == null }
        assertNull(life.parent)
    }

    @Test
    fun oceanLoopsPlayAudiblyOnceTheirControllerIsActive() {
        val harness = LandscapeHarness(HostStart.LONDON_INFO)
        // The loops are created from the named sound pack and handed to the controller.
        val loops = OceanSoundController.create(harness.context, FilePath("ocean_sound_pack_0"))
        val controller = OceanSoundController(harness.context, loops)
        controller.setActive(true)
        // Once the controller is active, every sound has started and no loop is muted; dispose
        // then releases them.
        assertTrue(loops.sounds.all { it.isStarted })
        assertFalse(loops.loops.any { it.muted })
        controller.dispose()
    }
}
