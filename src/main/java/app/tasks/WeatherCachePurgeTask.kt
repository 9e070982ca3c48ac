/*
 * Background task that deletes JSON files from the weather cache directory once older than
 * MAX_AGE. A missing directory or an unreadable listing ends the run with nothing done.
 */
package app.tasks

import rs.lib.mp.task.CoroutineTask
import app.common.App
import app.common.Log2
import yo.lib.mp.model.weather.WeatherManager
import java.io.File

class WeatherCachePurgeTask : CoroutineTask(App.backgroundDispatcher) {

    override fun doRun() {
        Log2.verbose(LOG_TAG, "doRun")
        val dir = File(WeatherManager.getWeatherCachePath())
        if (!dir.exists()) return
        // listFiles returns null when the directory cannot be read; the run then stops.
        var files = dir.listFiles { f -> isJsonFile(f) } ?: return
        Log2.info(LOG_TAG, "run: ${files.size} files found")
        for (f in files) {
            // Example: a file last modified eight days ago is 691,200,000 ms old, above
            // 604,800,000, so it is deleted; one six days old is kept.
            if (System.currentTimeMillis() - f.lastModified() > MAX_AGE) {
                f.delete()
                Log2.info(LOG_TAG, "run: removing ${f.name}")
            }
        }
    }

    companion object {
        private const val LOG_TAG = "WeatherCachePurgeTask"

        // one week in milliseconds
        private const val MAX_AGE = 604800000L

        private fun isJsonFile(f: File): Boolean {
            return f.name.endsWith(".json")
        }
    }
}
