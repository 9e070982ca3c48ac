package yo.lib.mp.model.location.weather

import yo.host.HostStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.Manifest
import android.net.ConnectivityManager
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.net.HttpError
import stubs.server.StandInServer
import stubs.server.StandInServerRule
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.weather.WeatherManager

/**
 * A location's weather loaded from the stand-in server through the cache, reaching the moment
 * model, and the updater's retries after failed downloads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationWeatherTest {
    /**
     * The annotation targets the getter because JUnit looks for rules on public fields or methods,
     * and a Kotlin property exposes neither by default.
     */
    @get:Rule
    val rule = StandInServerRule()

    /**
     * The info is put into LocationInfoCollection before each test so that selecting gn:999999999
     * gives the location its info even though the server knows nothing of the place; only the
     * weather request then fails, with the 404 the retry test expects.
     */
    @Before
    fun setUp() {
        // a place the server does not know
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"gn:999999999","name":"Nowhere","path":"999999999","latitude":"10.0","longitude":"10.0","e_time_zone":"00:00"}}"""
        ))
    }

    // the looper's clock goes with the real one, so the updater's timers fire in time
    private fun waitFor(condition: () -> Boolean) = HostStart.waitFor(stepMs = 5, condition = condition)

    @Test
    fun currentWeatherIsLoadedCachedAndReachesTheMomentModel() {
        // The Location gets a fresh LocationManager, so the test does not depend on the app
        // model's locations.
        val model = MomentModel(Location(LocationManager(), "test"), "test")
        val deltas = ArrayList<MomentModelDelta>()
        // Every change the model dispatches is recorded, so the check below can find one whose
        // delta flags a weather change.
        model.onChange.add { deltas.add(it.delta as MomentModelDelta) }
        // the location's info comes from the server first, as a picked search result's does
        val info = LocationInfoDownloadTask(ServerLocationInfoRequest("gn:2643743"))
        info.start()
        // The task finishes asynchronously, so the test polls until it is done before reading the
        // downloaded info.
        waitFor { info.isFinished }
        assertEquals("London", LocationInfoCollection.get("gn:2643743").serverInfo.name)
        // The id is selected only after its info is in the collection; the wait below ends once
        // the location has taken that info.
        model.location.select("gn:2643743")
        waitFor { model.location.info != null }

        // The first load finds no cached record, so it has to download; the non-null downloadTask
        // below proves that.
        val task = model.location.weather.current.loadWeather(false, 0, false)
        waitFor { task.isFinished }
        assertTrue(task.isSuccess)
        assertNotNull(task.downloadTask)
        // The moment model receives the weather after the task finishes, so it needs a wait of its
        // own.
        waitFor { model.weather.have }
        assertEquals(StandInServer.PROVIDER_ID, model.weather.provider.id)
        assertTrue(model.weather.temperature.isProvided)
        assertTrue(deltas.any { it.weather })

        // The fresh record is taken from the cache, without a download.
        val again = model.location.weather.current.loadWeather(false, 0, false)
        waitFor { again.isFinished }
        // A null downloadTask means the second load made no request at all.
        assertNull(again.downloadTask)
        assertTrue(again.isUpdated)
    }

    @Test
    fun failedDownloadsAreRetriedAfterGrowingIntervals() {
        val location = Location(LocationManager(), "test")
        location.select("gn:999999999")
        waitFor { location.info != null }
        val current = location.weather.current
        // The intervals are in seconds, as the gap checks below show: 1 s is expected as a gap of
        // about 1000 ms, and 2 s as about 2000 ms.
        current.autoUpdater.setServerRetryIntervals(intArrayOf(1, 2, 600))
        val launches = ArrayList<Long>()
        // Each launched weather task adds a timestamp: the first is the initial download, and each
        // later one is a retry.
        WeatherManager.onNewTask.add { launches.add(System.currentTimeMillis()) }

        current.setAutoUpdate(true)
        // the server's answer for an unknown place reaches the location's weather
        waitFor { current.weather.error != null }
        // The failure keeps the server's answer as an HttpError, so its status code can be read.
        assertEquals(404, (current.weather.error as HttpError).statusCode)
        waitFor { launches.size >= 3 }
        val firstGap = launches[1] - launches[0]
        val secondGap = launches[2] - launches[1]
        // The windows leave room for the 5 ms polling steps and the time a task takes. The second
        // window starts where the first ends, so it passes only if the interval has grown from 1 s
        // to 2 s.
        assertTrue("first retry after $firstGap ms", firstGap in 900..1900)
        assertTrue("second retry after $secondGap ms", secondGap in 1900..3900)
        // The third interval is 10 minutes: no more tries meanwhile.
        HostStart.idle(1500, 5)
        // Three launches are the download and two retries; a fourth would come only after the 600
        // s interval.
        assertEquals(3, launches.size)
    }

    @Test
    fun offlineAFailedDownloadWaitsForTheConnection() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The shadow reports no active network, so the app sees the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // nothing answers on port 1
        GeneralSettings.userRootDomain = "localhost:1"
        // A second unknown place is registered here because setUp only knows gn:999999999.
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"gn:999999997","name":"Offline","path":"999999997","latitude":"30.0","longitude":"30.0","e_time_zone":"00:00"}}"""
        ))
        val location = Location(LocationManager(), "test")
        location.select("gn:999999997")
        waitFor { location.info != null }
        val current = location.weather.current
        current.autoUpdater.setServerRetryIntervals(intArrayOf(1, 2, 600))
        var launches = 0
        WeatherManager.onNewTask.add { launches++ }

        current.setAutoUpdate(true)
        waitFor { current.weather.error != null }
        // Offline, the error is identified by errorId "noConnection" rather than by an HTTP
        // status.
        assertEquals("noConnection", current.weather.error!!.errorId)
        // no retry after 1 s: the updater waits for the connection to come back
        HostStart.idle(1500, 5)
        // The single launch is the first download; the 1 s retry interval would have added another
        // within the 1.5 s idle if the updater had not waited.
        assertEquals(1, launches)
    }

    @Test
    fun aBackgroundGeoLocationWaitsTheDownloadDelayAfterAFailedDownload() {
        // The geo-location path needs these permissions before the manager will use the detected
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"gn:999999998","name":"Elsewhere","path":"999999998","latitude":"20.0","longitude":"20.0","e_time_zone":"00:00"}}"""
        ))
        val manager = LocationManager()
        manager.isGeoLocationOn = true
        // With geo-location on and the detected place set to gn:999999998, selecting HOME resolves
        // to that place, which the isMainGeoLocation check confirms.
        manager.geoLocationInfo.locationId = "gn:999999998"
        val location = Location(manager, "test")
        location.select(LocationManager.HOME)
        waitFor { location.info != null }
        assertTrue(location.isMainGeoLocation)
        val current = location.weather.current
        current.autoUpdater.background = true
        current.autoUpdater.setServerRetryIntervals(intArrayOf(1, 2, 600))
        // The delay far exceeds the 2.5 s idled below, so no retry can fall inside the test's
        // window.
        current.setDownloadDelay(60_000)
        val launches = ArrayList<Long>()
        WeatherManager.onNewTask.add { launches.add(System.currentTimeMillis()) }

        current.setAutoUpdate(true)
        waitFor { launches.size >= 1 }
        // Without the delay the failed download would be tried again after 1 s.
        HostStart.idle(2500, 5)
        // Only the first download was launched during the 2.5 s.
        assertEquals(1, launches.size)
    }
}
