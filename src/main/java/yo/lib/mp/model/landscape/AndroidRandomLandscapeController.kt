/*
 * Schedules the next random-landscape download as a WorkManager job delayed by the given number of
 * milliseconds. It is scheduled as unique work under a fixed name with REPLACE, so each call
 * supersedes a job that is still pending. In debug builds retries back off linearly from 10
 * seconds. When Devices.workManagerEnabled is false the request is built but never enqueued.
 */
package yo.lib.mp.model.landscape

import java.util.concurrent.TimeUnit

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import app.common.App
import app.common.AppContext
import app.common.DebugFlags

import yo.lib.mp.model.LandscapeManager

import app.state.Devices

class AndroidRandomLandscapeController(manager: LandscapeManager) : RandomLandscapeController(manager) {
    override fun doScheduleNextDownload(delay: Long) {
        // The app is initialised before the worker request and the context are used.
        App.getInstance().ensureInitialized()
        val requestBuilder = DownloadRandomLandscapeWorker.createRequestBuilder()
        if (DebugFlags.isDebug) {
            requestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }
        requestBuilder.setInitialDelay(delay, TimeUnit.MILLISECONDS)
        val workManager = WorkManager.getInstance(AppContext.getContext())
        if (Devices.workManagerEnabled) {
            // REPLACE cancels any queued request under the same name, so only the latest delay
            // applies.
            workManager.beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, requestBuilder.build() as OneTimeWorkRequest).enqueue()
        }
    }
}
