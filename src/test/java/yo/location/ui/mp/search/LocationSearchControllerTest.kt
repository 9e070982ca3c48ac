package yo.location.ui.mp.search

import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import app.http.HttpClientHolder
import locationsearch.LocationSearchResult
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.server.StandInServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer
import java.net.InetAddress

/**
 * A location typed into the search is found on the location server and, once picked, becomes a
 * recent location and goes to the host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationSearchControllerTest {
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
        YoServer.instantiate("android1", "test")
        YoServer.locationServerName = YoModel.LOCATION_SERVER_NAME1
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun locationFoundBySearchIsPicked() {
        val controller = LocationSearchController()
        var picked: LocationSearchResult? = null
        controller.onLocationSelected.add { picked = it }
        controller.start()
        controller.onQueryChanged("Lond")
        waitFor { controller.state.value != LocationSearchController.State.STATE_PROGRESS }

        val found = controller.items.value.filterIsInstance<LocationListItem>()
        assertEquals(listOf("London"), found.map { it.secondaryName })
        controller.onItemClick(found[0])
        waitFor { picked != null }

        assertEquals("gn:2643743", picked!!.locationId)
        assertTrue(YoModel.locationManager.hasRecent("2643743"))
    }

    @Test
    fun unknownNameShowsNoResults() {
        val controller = LocationSearchController()
        controller.start()
        controller.onQueryChanged("Zzzz")
        waitFor { controller.state.value != LocationSearchController.State.STATE_PROGRESS }
        assertEquals(LocationSearchController.State.STATE_NO_RESULTS, controller.state.value)
    }
}
