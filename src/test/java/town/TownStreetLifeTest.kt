package town

import android.app.Application
import app.state.Devices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import stubs.server.StandInServer
import yo.lib.gl.town.man.Boy
import yo.lib.gl.town.man.Girl
import yo.lib.gl.town.man.ManVerticalWalkScript
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The town's street life: its debug key "q" loads the spine boy from the town's assets (atlas, skeleton and texture
 * in one zip) and sends him walking its first avenue.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TownStreetLifeTest {
    /**
     * Each test instance starts its own server on a free port. The harness is lazy, so it is made
     * on first use, after the server is up.
     */
    private val server = StandInServer(0).start()
    private val harness by lazy { LandscapeHarness.atServer(server) }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun keyQSendsTheSpineBoyWalking() {
        val streetLife = openStreetLife()
        val landscape = streetLife.landscape

        assertTrue(landscape.layers.specialEvent("q"))
        // loop runs the harness until the spine boy appears. The assertion after it fails if the
        // loop ended without him.
        harness.loop { streetLife.container.getChildByNameOrNull("spineboy") != null }
        assertNotNull(streetLife.container.getChildByNameOrNull("spineboy"))
    }

    private fun openStreetLife(): TownStreetLife {
        val landscape = harness.openInContainer("com.yowindow.town")
        // Season loading must end before the part tree is searched for TownStreetLife.
        harness.loop { !landscape.isSeasonLoading }
        fun find(part: LandscapePart): TownStreetLife? = part as? TownStreetLife ?: part.children.firstNotNullOfOrNull { find(it) }
        return checkNotNull(find(landscape.layers))
    }

    @Test
    fun girlHitAreaIsTenByFifteenDp() {
        val girl = Girl(openStreetLife().creatureContext)
        girl.randomise()
        // Width is 10 dp in pixels. Height is 15 dp times identityScale, which is read after
        // randomise.
        assertEquals(10 * Devices.density, girl.width, 0.001f)
        assertEquals(15 * Devices.density * girl.identityScale, girl.height, 0.001f)
    }

    @Test
    fun cancelledVerticalWalkNoLongerSignalsControlPoints() {
        val man = Boy(openStreetLife().creatureContext)
        val script = ManVerticalWalkScript(man).apply { targetZ = man.worldZ + 100f }
        script.start()
        val armature = checkNotNull(man.body.currentArmature)
        // The armature is taken after start and before cancel, so it is still there to fire events
        // afterwards.
        script.cancel()
        var points = 0
        man.onControlPoint.add(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                points++
            }
        })
        // A loopComplete from the armature is the event under test. After cancel it must not reach
        // the control-point listener.
        armature.dispatchEvent(Event("loopComplete"))
        assertEquals(0, points)
    }
}
