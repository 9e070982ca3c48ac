package yo.location.ui.mp.search

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.common.App
import app.common.AppContext
import app.http.HttpClientHolder
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.server.StandInServer
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer
import java.net.InetAddress

/** Text typed into the search screen is looked up and the locations found are listed in it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationSearchFragmentTest {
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

    @Test
    fun typedTextListsTheLocationsFound() {
        val activityController = Robolectric.buildActivity(AppCompatActivity::class.java)
        activityController.get().setTheme(R.style.MainTheme)
        val activity = activityController.setup().get()
        val fragment = LocationSearchFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        fragment.searchView.textEvent.dispatch("Lond")
        val deadline = System.currentTimeMillis() + 10000
        while (fragment.controller.items.value.none { it is LocationListItem && it.secondaryName == "London" } &&
            System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()

        val found = fragment.controller.items.value.filterIsInstance<LocationListItem>()
        assertEquals(listOf("London"), found.map { it.secondaryName })
        assertEquals(fragment.controller.items.value.size, fragment.searchView.itemCount)
    }
}
