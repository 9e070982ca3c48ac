/*
 * Passes each location info download request to a background worker, keyed by location id and
 * client item.
 */
package app.startup

import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.location.LocationInfoDownloader

class HostLocationInfoDownloader : LocationInfoDownloader() {

    override fun download(locationId: String, clientItem: String) {
        DownloadLocationInfoWorker.scheduleDownload(locationId, clientItem)
    }

}
