package yo.lib.mp.model.server

import yo.host.HostStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInData
import stubs.server.StandInServerRule
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import java.net.InetAddress

/**
 * Location search: the url asks for one-letter terms only in CJK script (the search itself runs in
 * LocationSearchControllerTest). Location info: the place the server finds for the device's address becomes home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationServerTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun searchUrlAllowsOneLetterTermsOnlyInChineseJapaneseOrKoreanScript() {
        // A Latin "L" with "en" gets no min_term_length, while "東" with "ja" gets
        // min_term_length=1 appended.
        assertFalse(LocationServer.composeLocationSearchUrl(YoServer.locationServerUrl!!, "L", "en", 20, "full_search").contains("min_term_length"))
        assertTrue(LocationServer.composeLocationSearchUrl(YoServer.locationServerUrl!!, "東", "ja", 20, "").contains("&min_term_length=1"))
    }

    @Test
    fun thePlaceOfTheDevicesAddressBecomesHome() {
        val manager = LocationManager()
        val task = manager.startIpLocationDetectTask()
        HostStart.idleUntil { task.isFinished }
        assertTrue(task.isSuccess)
        // The requests come from the loopback address, so the city that StandInData maps to that
        // address is the expected home.
        val city = StandInData.byAddress(InetAddress.getLoopbackAddress().hostAddress)
        // resolveHomeId gives the home with the "gn:" prefix in front of the city's id.
        assertEquals("gn:" + city.id, manager.resolveHomeId())
        assertEquals(city.name, LocationInfoCollection.get(manager.resolveHomeId()).serverInfo.name)
    }
}
