package yo.weather.ui.mp.viewmodel

import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import weather.settings.PropertyViewState
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.viewmodel.WindowTransitionState

/** The weather settings rows name the providers and the home location, and open their settings screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherSettingsViewModelTest {
    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        App.glThreadController = controller
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/6269131/2643743","latitude":"51.51","longitude":"-0.13","e_time_zone":"00:00"}}"""
        ))
        YoModel.locationManager.fixedHomeId = "gn:2643743"
    }

    @After
    fun tearDown() {
        WeatherManager.setProviderId("current", null)
    }

    @Test
    fun rowsShowTheProvidersAndOpenTheirSettings() {
        val model = WeatherSettingsViewModel()
        var current: PropertyViewState? = null
        var location: PropertyViewState? = null
        val requests = ArrayList<Int>()
        model.primaryProperty.add { current = it }
        model.tertiaryProperty.add { location = it }
        model.windowTransition.add { state: WindowTransitionState -> requests.add(state.requestCode) }
        model.start()
        assertEquals(WeatherManager.getProviderName(null), current!!.summary)
        assertEquals("London", location!!.title)

        model.onPropertyClick(0)
        model.onPropertyClick(1)
        model.onPropertyClick(5)
        assertEquals(listOf(1, 2, 3), requests)

        // Back from the current weather settings with another provider chosen.
        WeatherManager.setProviderId("current", "metar")
        model.handleResult(1)
        assertEquals(WeatherManager.getProviderName("metar"), current!!.summary)
    }
}
