package yo.lib.mp.model

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The landscapes the server added for a location (its landscape list's new items) and whether the
 * user was told about them.
 */
object LocationLandscapeUtil {
    /**
     * The short ids (as the server lists them: the notification builds the thumbnail url from one) of
     * the location's new landscapes that were not announced yet, in the
     * server's order; empty for an unknown location.
     */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        val info = locationId?.let { LocationInfoCollection.getOrNull(it) } ?: return emptyArray()
        val items = info.serverInfo.landscapeItems ?: return emptyArray()
        return items.filter { it.isNew }
            .filter { LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(it.shortId))?.isNotified != true }
            .map { it.shortId }
            .toTypedArray()
    }

    /**
     * Remembers that the location's new landscapes were announced, so they are not again.
     */
    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        val ids = findLandscapesToNotifyAbout(locationId)
        if (ids.isEmpty()) return
        for (shortId in ids) {
            val id = LandscapeServer.resolvePhotoLandscapeId(shortId)
            val landscapeInfo = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id).also { LandscapeInfoCollection.put(it) }
            landscapeInfo.isNotified = true
            landscapeInfo.invalidateAll()
        }
        LandscapeInfoCollection.apply()
    }
}
