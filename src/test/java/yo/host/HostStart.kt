package yo.host

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.host.YoHost
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherUtil
import java.time.Duration

/**
 * What the host tests share: the host's model loaded as a launcher callback would load it, London known,
 * and waiting on the main looper in real time (the disk, network and work threads answer in real time).
 */
object HostStart {
    const val LONDON = "gn:2643743"

    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        idle(timeoutMs, condition)
        assertTrue(condition())
    }

    fun idle(timeoutMs: Long, until: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!until() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    fun loadHost(): YoHost {
        val host = YoHost.getInstance()
        val task = host.loadModel(null)
        waitFor { task.isFinished }
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"$LONDON","name":"London","path":"2635167/6269131/2643743","latitude":"51.51","longitude":"-0.13","e_time_zone":"00:00"}}"""
        ))
        return host
    }

    /** Loads London's current weather through the app's cache and answers its temperature as the app writes it. */
    fun loadLondonWeather(host: YoHost): String {
        val location = Location(host.model.locationManager, "test")
        location.select(LONDON)
        waitFor { location.info != null }
        val task = location.weather.current.loadWeather(false, 0, false)
        waitFor { task.isFinished }
        assertTrue(task.isSuccess)
        return WeatherUtil.formatTemperature(location.weather.current.weather, false, false)
    }

    fun texts(view: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }
}
