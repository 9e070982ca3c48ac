package yo.host.worker

import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServerRule
import app.http.HttpClientHolder
import yo.host.HostStart
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.YoModel

/**
 * The host's other background workers, each run once as WorkManager runs it, on the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class WorkersHostTest {
    @get:Rule
    val rule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()
    private val workManager get() = WorkManager.getInstance(context)

    private fun finished(infos: () -> List<WorkInfo>): WorkInfo.State {
        // If nothing appears before the timeout, infos() stays empty and first() below throws.
        HostStart.idle(15000) { infos().isNotEmpty() && infos().all { it.state.isFinished } }
        return infos().first().state
    }

    private fun unique(name: String) = { workManager.getWorkInfosForUniqueWork(name).get() }

    /** A periodic worker's one run. */
    private fun once(worker: Class<out ListenableWorker>): WorkInfo.State {
        val request = OneTimeWorkRequest.from(worker)
        workManager.enqueue(request)
        // getWorkInfoById can give null before the request is known; listOfNotNull turns that into
        // an empty list, so finished keeps waiting.
        return finished { listOfNotNull(workManager.getWorkInfoById(request.id).get()) }
    }

    @Test
    fun eachWorkerRunsOnce() {
        HostStart.validatedNetwork()
        val host = HostStart.loadHost()
        val succeeded = WorkInfo.State.SUCCEEDED

        DownloadGeoLocationInfoWorker.start(51.51, -0.13, 0.0, 10f, "test")
        assertEquals(succeeded, finished(unique("download-geo-location-info")))
        // The coordinates given to the geo worker resolve to HostStart.LONDON.
        assertEquals(HostStart.LONDON, host.model.locationManager.geoLocationInfo.locationId)

        assertEquals(succeeded, once(CheckShowcaseVersionWorker::class.java))
        assertTrue(YoModel.showcaseRepo.showcaseModel.isLoaded())
        CheckNewLandscapesWorker.enqueue(context)
        assertEquals(succeeded, finished(unique("show_whats_new")))
        assertEquals(succeeded, once(WeatherCachePurgeWorker::class.java))

        ReportWeatherWorker.start(context, WeatherWorkData().apply {
            weather = "rain"
            utcObserved = System.currentTimeMillis()
            // One hour in milliseconds: 3600 × 1000 = 3,600,000.
            keepWeatherMs = 3600 * 1000L
            lat = 51.51
            lon = -0.13
        })
        assertEquals(succeeded, finished(unique("SendWeatherWorker")))

        // The random controller is what enqueues "random_landscape_download"; the test waits on
        // that name.
        YoModel.landscapeManager.randomController.apply { seeCurrent(); start() }
        assertEquals(succeeded, finished(unique("random_landscape_download")))

        // the config server's host answers at the stand-in server
        HttpClientHolder.client = HttpClientHolder.client.newBuilder().addInterceptor { chain ->
            val url = chain.request().url
            chain.proceed(if (url.host != "config.weatherapp.example") chain.request()
                else chain.request().newBuilder().url(url.newBuilder().scheme("http").host("localhost").port(rule.server.port).build()).build())
        }.build()
        GeneralSettings.serverRootDomain = null
        RuConfigDownloadWorker.schedule()
        assertEquals(succeeded, finished(unique("download-ru-config")))
        assertEquals(rule.server.rootDomain, GeneralSettings.serverRootDomain)
    }
}

/**
 * The config server without the config file (404): the download ends as failed, so WorkManager doesn't hold it open.
 */
@RunWith(RobolectricTestRunner::class)
class RuConfigMissingHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun aMissingConfigFailsTheDownload() {
        HostStart.validatedNetwork()
        HostStart.loadHost()
        // the config server's host answers at the stand-in server, which has no such file
        HttpClientHolder.client = HttpClientHolder.client.newBuilder().addInterceptor { chain ->
            val url = chain.request().url
            chain.proceed(if (url.host != "config.weatherapp.example") chain.request()
                else chain.request().newBuilder().url(url.newBuilder().scheme("http").host("localhost").port(rule.server.port)
                    .encodedPath("/missing.json").build()).build())
        }.build()
        RuConfigDownloadWorker.schedule()
        val infos = { WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("download-ru-config").get() }
        HostStart.idle(15000) { infos().isNotEmpty() && infos().all { it.state.isFinished } }
        // single() also fails if the unique name holds more than one work.
        assertEquals(WorkInfo.State.FAILED, infos().single().state)
    }
}

/**
 * The new-landscapes check runs once a work: a later read of the showcase database doesn't check again.
 */
@RunWith(RobolectricTestRunner::class)
class CheckNewLandscapesOnceHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun aLaterShowcaseReadDoesNotCheckAgain() {
        HostStart.validatedNetwork()
        HostStart.loadHost()
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        val showcase = OneTimeWorkRequest.from(CheckShowcaseVersionWorker::class.java)
        workManager.enqueue(showcase)
        HostStart.idle(15000) { workManager.getWorkInfoById(showcase.id).get()?.state?.isFinished == true }
        // the host's own periodic check may still be loading the showcase
        HostStart.idle(15000) { YoModel.showcaseRepo.showcaseModel.isLoaded() && !YoModel.showcaseRepo.isShowcaseLoading() }
        CheckNewLandscapesWorker.enqueue(RuntimeEnvironment.getApplication())
        val infos = { workManager.getWorkInfosForUniqueWork("show_whats_new").get() }
        HostStart.idle(15000) { infos().isNotEmpty() && infos().all { it.state.isFinished } }
        assertEquals(WorkInfo.State.SUCCEEDED, infos().single().state)

        // 1L is a marker value: the showcase read below must leave it as it is, which shows that
        // the check did not run again.
        GeneralSettings.newLandscapesCheckGmt = 1L
        var read = false
        // read is set when the showcase read reports that it has finished; the waitFor below waits
        // on that.
        YoModel.showcaseRepo.onReadShowcaseFinished.once { read = true }
        YoModel.showcaseRepo.readShowcaseDatabase()
        HostStart.waitFor { read }
        assertEquals(1L, GeneralSettings.newLandscapesCheckGmt)
    }
}
