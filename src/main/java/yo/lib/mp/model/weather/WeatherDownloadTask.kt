/*
 * Builds the server URL for one WeatherRequest and runs it as a JSON download, named after the
 * request and carrying its manual flag.
 */
package yo.lib.mp.model.weather

import rs.lib.mp.json.JsonDownloadTask
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.server.YoServer

/** Downloads one weather request from the main server; WeatherCache takes in the answer. */
class WeatherDownloadTask(val request: WeatherRequest) : JsonDownloadTask(createUrl(request), !request.ignoreServerCache) {
    init {
        name = "WeatherDownloadTask, " + request.requestId + "/" + request.locationId
        manual = request.manual
    }

    companion object {
        fun createUrl(request: WeatherRequest): String {
            // Example: a plain current request yields serverScriptUrl?request=current&location=,
            // then the stripped location id, then &output=json&format=2 and the client id postfix;
            // the optional parts appear only when set.
            val b = StringBuilder(YoServer.serverScriptUrl)
            b.append("?request=").append(request.requestId)
            b.append("&location=").append(LocationId.stripGn(request.locationId))
            request.providerId?.let { b.append("&provider=").append(it) }
            request.stationId?.let { b.append("&station=").append(it) }
            if (request.background) b.append("&background")
            // The timestamp makes each such URL differ from the previous one.
            if (request.ignoreServerCache) b.append("&no_cache=").append(System.currentTimeMillis())
            request.clientItem?.let { b.append("&citem=").append(it) }
            b.append("&output=json&format=2")
            b.append(YoServer.formatClientIdPostfix())
            return b.toString()
        }
    }
}
