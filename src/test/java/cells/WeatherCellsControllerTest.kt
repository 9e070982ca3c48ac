package cells

import yo.host.HostStart
import app.data.result.LoadState2
import app.tiles.TileParams
import icons.WeatherIconBinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule
import tiles.RadarTile
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager

/** The radar's weather cells: the location's forecast is loaded and each frame gets the icon of its time. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherCellsControllerTest {
    @get:Rule
    val rule = StandInServerRule()

    @Before
    fun setUp() {
        HostStart.knowLondon()
    }

    /**
     * Polls the condition in 5 ms steps through HostStart until it holds.
     */
    private fun waitFor(condition: () -> Boolean) = HostStart.waitFor(stepMs = 5, condition = condition)

    @Test
    fun framesGetTheForecastIconOfTheirTime() {
        val location = Location(LocationManager(), "radar")
        location.select("gn:2643743")
        // Selecting loads the location's info asynchronously, so the test waits for it before
        // handing the location over.
        waitFor { location.info != null }
        val cells = WeatherCellsController()
        cells.setLocation(location)
        cells.refresh()
        // refresh switches the state to PROGRESS at once, before any response arrives.
        assertEquals(LoadState2.PROGRESS, cells.loadState.value)
        waitFor { cells.loadState.value != LoadState2.PROGRESS }
        assertEquals(LoadState2.SUCCESS, cells.loadState.value)

        val layer = TileParams.Layer(1, TileParams.Source("radar"))
        val intervals = location.weather.forecast.forecastIntervals
        // inForecast is the start of the first interval, so an interval covers it; beyond is one
        // hour (3,600,000 ms) past the end of the last interval, so none does.
        val inForecast = intervals.first().start
        val beyond = intervals.last().end + 3_600_000L
        cells.setCells(listOf(
            RadarTile(TileParams(0, 0, 0, "radar", layer, inForecast), true),
            RadarTile(TileParams(0, 0, 0, "radar", layer, beyond), false)
        ))
        val list = cells.getCellsList()
        // The first tile was built with true and is expected back highlighted. Its covered time
        // yields an icon id at or above the binder's base id.
        assertTrue(list[0].highlighted)
        assertTrue(list[0].resourceId >= WeatherIconBinder.getBaseIconId())
        // No forecast at that time: a cell without an icon.
        assertTrue(list[1].isPlaceholder())
    }
}
