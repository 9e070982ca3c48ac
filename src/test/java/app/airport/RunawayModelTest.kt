package app.airport

import android.app.Application
import app.landscape.RunawayLandscape
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import yo.lib.mp.gl.landscape.core.LandscapeHarness

/**
 * The airport's runway traffic: a plane whose symbol the planes' sprite tree lacks gets no dob, and the runway takes
 * it off again (as its spawn does) without an error.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RunawayModelTest {
    private val server = StandInServer(0).start()

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun aPlaneMissingFromTheSpriteTreeLeavesTheRunway() {
        val harness = LandscapeHarness.atServer(server)
        val landscape = harness.openInContainer("com.yowindow.airport") as RunawayLandscape
        val model = landscape.runawayModel
        val part = model.createPlane(model.rootLayer, "NoSuchPlane").part
        assertTrue(part.isAttached)
        assertNull(part.dob)
        model.rootLayer.remove(part)
        part.dispose()
        assertFalse(part.isAttached)
    }
}
