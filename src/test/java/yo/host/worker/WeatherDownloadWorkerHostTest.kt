/*
 * Enqueues WeatherDownloadWorker for London's current weather and waits for the weather cache to
 * hold an updated record for the same request. It then waits for the unique work to return to
 * ENQUEUED, as a periodic worker does after a run.
 */
package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServerRule
import yo.host.HostStart
import yo.lib.mp.model.weather.WeatherManager

/**
 * The periodic weather download that keeps the widgets' and notification's weather fresh.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherDownloadWorkerHostTest {
    @get:Rule
    val rule = StandInServerRule()

    /**
     * Looks up the work under the name that buildUniqueName gives for the location and "current";
     * the result is null when no such work is enqueued.
     */
    private fun state(locationId: String) = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        .getWorkInfosForUniqueWork(WeatherDownloadWorker.buildUniqueName(locationId, "current")).get().firstOrNull()?.state

    @Test
    fun downloadsTheWeatherIntoTheCache() {
        HostStart.validatedNetwork()
        val host = HostStart.loadHost()
        val request = host.model.locationManager.createWeatherRequest(HostStart.LONDON, "current")
        WeatherDownloadWorker.enqueue(HostStart.LONDON, "current", "test")
        HostStart.waitFor { WeatherManager.getCache().getRecord(request, false)?.isUpdated == true }
        // periodic: waits for its next run
        HostStart.waitFor { state(HostStart.LONDON) == WorkInfo.State.ENQUEUED }
    }
}
