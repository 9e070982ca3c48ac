/*
 * Hands geolocation info downloads to a background worker and remembers the last requested fix, so
 * callers can ask whether a download is still pending and for which location.
 */
package app.startup

import app.location3.LocationFix
import yo.host.worker.DownloadGeoLocationInfoWorker
import yo.lib.mp.model.location.GeoLocationInfoDownloader

class HostGeoLocationDownloader : GeoLocationInfoDownloader() {
    private var pendingLocation: LocationFix? = null

    override fun download(location: LocationFix, force: Boolean) {
        pendingLocation = location
        DownloadGeoLocationInfoWorker.start(location.latitude, location.longitude, location.altitude, location.accuracy, "wlid")
    }

    /**
     * A download counts as pending only while the worker is scheduled and some fix has been
     * requested; only download() sets pendingLocation.
     */
    override fun isPending(): Boolean =
        DownloadGeoLocationInfoWorker.isScheduled() && pendingLocation != null

    override fun cancel() {
        DownloadGeoLocationInfoWorker.cancel()
    }

    override fun dispose() {
        cancel()
    }

    override fun getPendingLocation(): LocationFix? {
        return pendingLocation
    }
}
