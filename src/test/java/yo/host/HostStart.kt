package yo.host

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNotificationManager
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
 * and waiting on the main looper in real time (the disk, network and work threads answer in real time);
 * [idleUntil] waits without moving the looper's clock, as the tests without the host do.
 */
object HostStart {
    const val LONDON = "gn:2643743"

    fun waitFor(timeoutMs: Long = 10000, stepMs: Long = 10, condition: () -> Boolean) {
        idle(timeoutMs, stepMs, condition)
        assertTrue(condition())
    }

    /** Runs the main looper, its clock [stepMs] ahead a step, until [until] holds or [timeoutMs] has passed. */
    fun idle(timeoutMs: Long, stepMs: Long = 10, until: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!until() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
        }
    }

    /** Idles the main looper (its clock stands) until [done] holds, 10 s at most; answers [done]. */
    fun idleUntil(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return done()
    }

    fun loadHost(): YoHost {
        val host = YoHost.getInstance()
        val task = host.loadModel(null)
        waitFor { task.isFinished }
        knowLondon()
        return host
    }

    /** London's location info, as the server gives it. */
    const val LONDON_INFO = """{"server":{"id":"$LONDON","name":"London","path":"2635167/6269131/2643743","latitude":"51.51","longitude":"-0.13","e_time_zone":"00:00"}}"""

    fun knowLondon() = LocationInfoCollection.put(LocationInfo.parseJsonString(LONDON_INFO))

    /** London as the fixed home. */
    fun homeInLondon(host: YoHost) {
        host.model.locationManager.fixedHomeId = LONDON
        host.model.locationManager.apply()
    }

    /** The notifications the app has shown. */
    fun notifications(): ShadowNotificationManager =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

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

    /** WorkManager's "connected" constraint wants a validated network from API 26; Robolectric's has no capabilities. */
    fun validatedNetwork() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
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
