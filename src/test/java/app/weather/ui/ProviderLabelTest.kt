/*
 * Builds a LocationInfo with only a station parsed from JSON and checks the full provider text
 * that ProviderLabel gives for it.
 */
package app.weather.ui

import org.robolectric.RuntimeEnvironment
import app.common.AppContext
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.location.LocationInfo
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import yo.lib.mp.model.location.StationInfo

/**
 * The provider line names the location's station for the current weather and the default forecast.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProviderLabelTest {
    @Test
    fun namesTheStationAndTheDefaultForecast() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val info = LocationInfo(null)
        val station = buildJsonObject { put("id", "PWS_OSLO1"); put("name", "Oslo") }
        info.serverInfo.stationInfo = StationInfo.fromJson(station)
        // The station id PWS_OSLO1 shows as OSLO1 beside its name Oslo, and with nothing else set
        // the forecast part reads Default.
        assertEquals("Weather station: OSLO1 Oslo / Default", ProviderLabel(info).describeFull().toString())
    }
}
