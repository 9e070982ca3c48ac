/*
 * Sends weather reports to the server that the JUnit rule provides and checks the Boolean that the
 * sender's callback receives.
 */
package report

import yo.host.HostStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule

/**
 * The user's weather report reaches the server, which takes a known weather with its time and
 * place and turns down anything else.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherReportSenderTest {
    @get:Rule
    val rule = StandInServerRule()

    /**
     * Registers a callback that stores the answer, sends the parameters, then lets HostStart run
     * pending work until an answer is in.
     */
    private fun send(params: Map<String, String>): Boolean? {
        var result: Boolean? = null
        val sender = WeatherReportSender()
        sender.setCallback { result = it }
        sender.send(params)
        HostStart.idleUntil { result != null }
        return result
    }

    @Test
    fun reportOfRainAtAPlaceIsTaken() {
        val ok = send(mapOf("weather" to "rain", "utc_observed" to "2026-12-14T10:00:00Z", "lat" to "51.7520", "lon" to "-1.2577", "cid" to "test"))
        assertEquals(true, ok)
    }

    @Test
    fun unknownWeatherIsTurnedDown() {
        val ok = send(mapOf("weather" to "fog", "utc_observed" to "2026-12-14T10:00:00Z", "lat" to "51.7520", "lon" to "-1.2577"))
        // Comparing with false also fails for null, so a missing answer is not mistaken for a
        // refusal.
        assertTrue(ok == false)
    }
}
