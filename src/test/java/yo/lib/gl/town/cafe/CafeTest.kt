package yo.lib.gl.town.cafe

import yo.host.HostStart
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.event.EventListener
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapeHarness

/**
 * The street cafe in a landscape's street life: open from 9 until 1 past midnight by the place's
 * local time, and telling its visitors only when it opens or closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CafeTest {

    @Test
    fun cafeKeepsItsHoursByTheLocalTime() {
        // The street life reads the place's traffic side from its info.
        val harness = LandscapeHarness(HostStart.LONDON_INFO)
        val momentModel = harness.momentModel
        val landscape = harness.open()
        val streetLife = StreetLife("streetLife")
        // No actors: the cafe alone is under test.
        streetLife.armatureFactoryCollection = ArmatureFactoryRegistry(null)
        StreetLife.spawnMen = false
        StreetLife.spawnCars = false
        StreetLife.spawnCreatures = false
        try {
            landscape.view.contentPart.add(streetLife)
        } finally {
            StreetLife.spawnMen = true
            StreetLife.spawnCars = true
            StreetLife.spawnCreatures = true
        }

        fun setHour(hour: Float) {
            momentModel.moment.setLocalRealHour(hour)
            momentModel.requestDelta().moment = true
            momentModel.apply()
        }
        setHour(12f)
        val cafe = Cafe(streetLife)
        assertTrue(cafe.isOpen)
        var changes = 0
        cafe.onOpenChange.add(object : EventListener<Any> {
            override fun onEvent(value: Any?) {
                changes++
            }
        })

        setHour(0.5f)
        assertTrue(cafe.isOpen)
        setHour(3f)
        assertFalse(cafe.isOpen)
        setHour(8f)
        assertFalse(cafe.isOpen)
        assertEquals(1, changes)
        setHour(9.5f)
        assertTrue(cafe.isOpen)
        assertEquals(2, changes)
    }
}
