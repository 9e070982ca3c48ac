/*
 * setUp puts a Tokyo location info in the collection, builds a moment model on a fresh Location,
 * records every delta from onChange, selects Tokyo and idles the main looper so the selection
 * lands before any test runs. The tests then set the time through the controller or the moment
 * itself, and read back the time zone, liveness, the sun's position and the flags of the deltas.
 */
package yo.lib.mp.model.location.moment

import android.os.Looper
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import java.time.Duration

/**
 * A moment model of a location selected through the location manager: its moment takes the
 * location's time zone, moves and goes live through its controller, and every change reaches the
 * listeners as one delta.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MomentModelTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var model: MomentModel
    /**
     * Initialised for each test instance, so each test starts with only the deltas from its own
     * setUp.
     */
    private val deltas = ArrayList<MomentModelDelta>()

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        // Tokyo, 9 hours ahead of GMT
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"gn:1850147","name":"Tokyo","path":"1861060/1850147","latitude":"35.69","longitude":"139.69","e_time_zone":"09:00"}}"""
        ))
        model = MomentModel(Location(LocationManager(), "test"), "test")
        model.onChange.add { deltas.add(it.delta as MomentModelDelta) }
        model.location.select("gn:1850147")
        looper.idle()
    }

    @Test
    fun momentFollowsTheLocationTimeZoneAndGoesLive() {
        assertEquals(9f, model.moment.getTimeZone())
        assertNotNull(deltas.last().location)
        assertTrue(model.moment.isLive())

        // Noon in Tokyo: the sun is up and stands in the south.
        val day = model.moment.getLocalDay()
        // Setting instantLocalTimeMs pins the moment and ends live mode; 12 × 3600_000 ms after
        // the local day's start is noon.
        model.momentController.instantLocalTimeMs = day + 12 * 3600_000L
        assertFalse(model.moment.isLive())
        assertEquals(12f, model.moment.getLocalRealHour(), 0.001f)
        assertFalse(model.isNight())
        // At a northern latitude of 35.69, the noon sun must stand between azimuth 150 and 210
        // degrees.
        assertTrue(model.astro.sunMoonState.sun.azimuth in 150.0..210.0)
        // Midnight: night.
        model.momentController.instantLocalTimeMs = day
        assertTrue(model.isNight())

        model.momentController.goLive()
        // goLive does not switch at once: a transition stays pending until the looper has run for
        // up to five seconds.
        assertTrue(model.momentController.isLiveTransitionPending)
        looper.idleFor(Duration.ofSeconds(5))
        assertTrue(model.moment.isLive())
        assertFalse(model.momentController.isLiveTransitionPending)
        // The live local time must be the current GMT time plus nine hours for Tokyo, within five
        // seconds.
        val now = System.currentTimeMillis() + 9 * 3600_000L
        assertEquals(now.toDouble(), model.moment.getLocalTimeMs().toDouble(), 5000.0)
    }

    @Test
    fun timeAndWeatherChangesReachTheListenerAsDeltaFlags() {
        deltas.clear()
        val moment = model.moment
        // 36 hours past the local day's start is noon of the next day, so the single delta carries
        // the moment, astro and day flags.
        moment.setLocalTimeMs(moment.getLocalDay() + 36 * 3600_000L)
        moment.apply()
        assertEquals(1, deltas.size)
        val timeDelta = deltas[0]
        assertTrue(timeDelta.moment)
        assertTrue(timeDelta.astro)
        // The next day began.
        assertTrue(timeDelta.day)

        deltas.clear()
        val weather = model.location.weather
        // A change of the current weather alone must arrive as one delta with weather set, moment
        // not set, and the location's weather part filled.
        weather.requestDelta().current = true
        weather.apply()
        assertEquals(1, deltas.size)
        assertTrue(deltas[0].weather)
        assertFalse(deltas[0].moment)
        assertNotNull(deltas[0].location?.weather)
    }
}
