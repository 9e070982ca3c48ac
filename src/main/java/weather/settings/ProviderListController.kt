package weather.settings

import app.common.DebugFlags
import app.locale.Localizer
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

/**
 * The current weather providers of a location as rows: "default" first, then each provider. The
 * row of forceId starts selected (an empty forceId selects none). start() loads each provider's
 * current weather for the location and shows it on its row; onChange gets every row that changed.
 */
class ProviderListController(private val locationInfo: LocationInfo, forceId: String) {
    val onChange = Signal<ProviderItem>()
    val items: List<ProviderItem>
    var selectedProviderId: String = forceId
        private set
    private val tasks = ArrayList<WeatherLoadTask>()
    private val iconPicker = WeatherIconPicker()
    private var disposed = false

    init {
        items = getProviderOptions().map { option ->
            ProviderItem(option.primaryText, option.secondaryText, option.spannedText?.toString()).also {
                it.isSelected = it.id == forceId
            }
        }
    }

    fun start() {
        if (tasks.isNotEmpty()) return
        for (item in items) {
            val request = createRequest(item)
            // A row whose weather is in the cache shows it before the load ends.
            if (readWeather(item, request)) {
                onChange.dispatch(item)
            }
            val task = WeatherLoadTask(request)
            task.onFinishSignal.once {
                tasks.remove(task)
                if (!disposed && readWeather(item, request)) {
                    onChange.dispatch(item)
                }
            }
            tasks.add(task)
            task.start()
        }
    }

    fun selectProvider(providerId: String) {
        selectedProviderId = providerId
        for (item in items) {
            val selected = item.id == providerId
            if (item.isSelected != selected) {
                item.isSelected = selected
                onChange.dispatch(item)
            }
        }
    }

    fun dispose() {
        disposed = true
        tasks.toList().forEach { it.cancel() }
        tasks.clear()
        onChange.clear2()
    }

    private fun createRequest(item: ProviderItem): WeatherRequest {
        val providerId = if (item.id == "default") null else item.id
        val request = WeatherRequest(locationInfo.id, "current", providerId)
        request.clientItem = YoServer.CITEM_CURRENT_PROVIDERS
        return request
    }

    /** True when the provider's weather was found in the cache and put on the row. */
    private fun readWeather(item: ProviderItem, request: WeatherRequest): Boolean {
        val record = WeatherManager.getCache().getRecord(request, false) as? CurrentWeatherRecord ?: return false
        if (!record.isWeatherLoaded) return false
        val weather = record.weather
        item.info = ProviderWeather(
            WeatherUtil.formatTemperature(weather, true, false),
            iconPicker.pickNativeIconOffset(weather, false)
        )
        return true
    }

    companion object {
        private val CURRENT_PROVIDERS = arrayOf("metar", "foreca", "yrno", "openmeteo")
        private val DEBUG_CURRENT_PROVIDERS = arrayOf("metar", "foreca", "yrno", "openmeteo", "rallelix", "rallelix-nowcasting")

        /** The current providers as options: id as primaryText, name as secondaryText. */
        @JvmStatic
        fun getProviderOptions(): List<ProviderOption> {
            val ids = listOf("default") + if (DebugFlags.isDebug) DEBUG_CURRENT_PROVIDERS else CURRENT_PROVIDERS
            return ids.map { id ->
                ProviderOption().apply {
                    primaryText = id
                    secondaryText = if (id == "default") Localizer.get("Default") else WeatherManager.getProviderName(id)
                    if (id == "rallelix-nowcasting") {
                        spannedText = "By Rallelix"
                    }
                }
            }
        }
    }
}
