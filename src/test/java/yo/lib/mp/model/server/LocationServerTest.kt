package yo.lib.mp.model.server

import android.os.Looper
import app.http.HttpClientHolder
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonUtil
import stubs.server.StandInData
import stubs.server.StandInServerRule
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import java.net.InetAddress

/**
 * Location search: the url that the search screens build reaches the location server, which
 * answers with the places whose names start with the term. Location info: the place the server
 * finds for the device's address becomes home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationServerTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun searchAnswersThePlacesThatStartWithTheTerm() {
        val url = LocationServer.composeLocationSearchUrl(YoServer.locationServerUrl, "Lon", "en", 20, "full_search")
        // One letter is a word only in Chinese, Japanese or Korean script.
        assertFalse(url.contains("min_term_length"))
        assertTrue(LocationServer.composeLocationSearchUrl(YoServer.locationServerUrl, "東", "ja", 20, "").contains("&min_term_length=1"))

        val text = HttpClientHolder.client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        val items = JsonUtil.parseArray(text)!!
        assertEquals(listOf("London"), items.map { JsonUtil.getString(it, "name") })
    }

    @Test
    fun thePlaceOfTheDevicesAddressBecomesHome() {
        val manager = LocationManager()
        val task = manager.startIpLocationDetectTask()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isSuccess)
        val city = StandInData.byAddress(InetAddress.getLoopbackAddress().hostAddress)
        assertEquals("gn:" + city.id, manager.resolveHomeId())
        assertEquals(city.name, LocationInfoCollection.get(manager.resolveHomeId()).serverInfo.name)
    }
}
