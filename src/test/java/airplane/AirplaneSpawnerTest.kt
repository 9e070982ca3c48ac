package airplane

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.gl.landscape.core.LandscapeHarness

/**
 * Planes spawned over an opened landscape: sized and slowed by their distance, and gone once they
 * fly out of the view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AirplaneSpawnerTest {

    @Test
    fun farPlanesLookSmallerAndFlySlowerAndLeaveTheView() {
        val harness = LandscapeHarness()
        val landscape = harness.open()

        val spawner = AirplaneSpawner()
        landscape.view.contentPart.add(spawner)
        assertTrue(landscape.view.contentPart.specialEvent("spawnAirplane"))
        val plane = spawner.container.children.filterIsInstance<AirplaneActor>().single()
        assertTrue(plane.distance >= 400f && plane.distance <= 2500f)
        assertEquals(1000f / plane.distance * 0.5f, plane.getScale(), 1e-5f)

        // Level flight: 100 ms cover speed * 100 * 1000 / distance, the way the plane faces.
        plane.rotation = 0f
        val x = plane.worldX
        plane.tick(100)
        val sign = if (plane.direction == 2) 1f else -1f
        assertEquals(sign * plane.getSpeed() * 100f * 1000f / plane.distance, plane.worldX - x, 1e-3f)

        // Out of the view while idle, the plane is done.
        plane.tick(10_000_000)
        assertTrue(plane.isDisposed)
    }
}
