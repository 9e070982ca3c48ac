package app.host

import yo.host.worker.RuConfigDownloadWorker

/**
 * The jobs that each start of the host runs once it has loaded: the regional config is downloaded
 * again when it has gone stale.
 */
class StartupJobsController {

    fun start() {
        RuConfigDownloadWorker.downloadIfStale()
    }
}
