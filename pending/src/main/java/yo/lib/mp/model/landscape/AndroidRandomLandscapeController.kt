package yo.lib.mp.model.landscape

import java.util.concurrent.TimeUnit

import u0.a_2
import u0.e_2
import u0.l_2
import u0.u_2

import app.common.App
import common.ContextHolder
import app.common.DebugFlags

import yo.lib.mp.model.LandscapeManager

import app.state.Devices

class AndroidRandomLandscapeController(manager: LandscapeManager) : RandomLandscapeController(manager) {
    override fun doScheduleNextDownload(delay: Long) {
        App.getInstance().ensureInitialized()
        val requestBuilder = DownloadRandomLandscapeWorker.createRequestBuilder()
        if (DebugFlags.isDebug) {
            // Debug builds retry with a linear 10 second backoff so a failed download is retried
            // quickly.
            requestBuilder.i(a_2.LINEAR, 10, TimeUnit.SECONDS)
        }
        // delay is in milliseconds and sets the initial delay of the work request.
        requestBuilder.l(delay, TimeUnit.MILLISECONDS)
        val workManager = u_2.k(ContextHolder.getContext())
        if (Devices.canScheduleWork) {
            // A fixed unique name with REPLACE means a new schedule replaces any pending one
            // instead of queueing a second download.
            workManager.b("random_landscape_download", e_2.REPLACE, requestBuilder.b() as l_2).a()
        }
    }
}
