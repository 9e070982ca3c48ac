package yo.lib.mp.model.weather.cache

import rs.lib.mp.file.FileFactory
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.WeatherManager

/**
 * Reads the weather the user reported last (user_weather.json in the weather cache) into
 * WeatherManager.userWeather at start. No file yet is no error.
 */
class UserWeatherDiskLoadTask : Task() {
    init {
        name = "UserWeatherDiskLoadTask"
    }

    override fun doStart() {
        val path = WeatherManager.cache.weatherCachePath + "/" + WeatherCache.USER_WEATHER_FILE_NAME
        val task = FileFactory.createStreamLoader(path)
        task.setNoFileOk(true)
        task.onFinishCallback = Task.Callback { e: TaskEvent ->
            val error = task.error
            when {
                error != null -> errorFinish(error)
                task.isCancelled -> cancel()
                else -> {
                    task.text?.let { WeatherManager.userWeather.readJson(JsonUtil.parseObject(it)) }
                    done()
                }
            }
        }
        task.start()
    }
}
