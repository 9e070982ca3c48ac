package yo.lib.mp.model.server

import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import app.http.HttpClientHolder
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.server.StandInData
import stubs.server.StandInServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralSettings
import java.net.InetAddress

/**
 * Location search: the url that the search screens build reaches the location server, which
 * answers with the places whose names start with the term. Location info: the place the server
 * finds for the device's address becomes home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationServerTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        App.glThreadController = controller
        server = StandInServer(0).start()
        HttpClientHolder.client = OkHttpClient.Builder().dns(object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        }).build()
        GeneralSettings.userRootDomain = server.rootDomain
        YoServer.locationServerName = YoModel.LOCATION_SERVER_NAME1
        YoServer.instantiate("android1", "test")
    }

    @After
    fun tearDown() {
        server.stop()
    }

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
