package cells

import app.data.result.LoadState2
import icons.WeatherIconBinder
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.task.Task
import tiles.RadarTile
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.radar.view.WeatherCell
import yo.radar.view.WeatherCellsBar

/**
 * The weather cells under the radar's time line: the forecast weather icon of the radar location
 * at each frame's time, the live frame highlighted. Loads the location's forecast for them.
 */
class WeatherCellsController {
    val loadState = ValueSignal(LoadState2.DEFAULT)

    /** Whether the screen is laid out in landscape, where the cells sit beside the map. */
    var isLandscape = false
        private set
    private var location: Location? = null
    private var cells: List<RadarTile> = emptyList()
    private var cellsBar: WeatherCellsBar? = null
    private var loadTask: Task? = null
    private val iconPicker = WeatherIconPicker()

    fun setLandscape(value: Boolean) {
        isLandscape = value
    }

    fun setLocation(value: Location) {
        location = value
    }

    /** The location the cells show the weather of. */
    fun getCellInfo(): Location = checkNotNull(location)

    /** The bar the cells are to be shown in (its placeholders until the frames are there). */
    fun attach(bar: WeatherCellsBar) {
        cellsBar = bar
    }

    fun setCellsBar(bar: WeatherCellsBar) {
        cellsBar = bar
    }

    /** The radar frames, one cell each. */
    fun setCells(tiles: List<RadarTile>) {
        cells = tiles
    }

    fun getCellsList(): List<WeatherCell> {
        val forecast = getCellInfo().weather.forecast
        return cells.map { tile ->
            val interval = forecast.findForecastIntervalForGmt(tile.time)
            // No forecast at that time: a cell without icon.
            val resourceId = if (interval == null) 0 else
                WeatherIconBinder.getBaseIconId() + iconPicker.pickNativeIconOffset(interval.weather, false)
            WeatherCell(resourceId, tile.isLive)
        }
    }

    fun refresh() {
        val forecast = getCellInfo().weather.forecast
        loadTask?.onFinishSignal?.removeAll()
        loadState.value = LoadState2.PROGRESS
        val task = forecast.loadWeather(false, 0L, false)
        loadTask = task
        if (task.isFinished) {
            onLoadFinished(task)
            return
        }
        task.onFinishSignal.add { onLoadFinished(task) }
    }

    private fun onLoadFinished(task: Task) {
        loadTask = null
        val forecast = getCellInfo().weather.forecast
        loadState.value = if (task.isSuccess || forecast.have()) LoadState2.SUCCESS else LoadState2.ERROR
    }

    fun dispose() {
        loadTask?.onFinishSignal?.removeAll()
        loadTask = null
        cellsBar = null
        location?.dispose()
        location = null
    }
}
