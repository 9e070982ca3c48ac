/*
 * Starts a foreground download of location info by id, adding a _w suffix to the client item.
 */
package yo.lib.mp.model.location

class SimpleLocationInfoDownloader : LocationInfoDownloader() {
    override fun download(locationId: String, clientItem: String) {
        val request = ServerLocationInfoRequest(locationId).apply {
            isBackground = false
            this.clientItem = "${clientItem}_w"
        }
        LocationInfoDownloadTask(request).start()
    }
}
