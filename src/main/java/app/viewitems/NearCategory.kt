/*
 * Builds the "Nearby" category from the landscape entries in the current location's server info.
 * setLocationInfo must be called before composeItemList, because loadItems reads the lateinit
 * location and would otherwise throw. parseServerItems turns each server entry into a
 * ServerLandscapeItem, and composeItemList adds the category only when at least one item results.
 */
package app.viewitems

import app.common.App
import app.common.Log2
import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem
import app.pritavan.ServerLandscapeItem
import app.locale.Localizer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.ServerLocationInfo

class NearCategory : CategorySource {


    private lateinit var myLocationInfo: LocationInfo

    companion object {

    }

    /**
     * Null input gives an empty list. Each entry's id and thumbnail come from LandscapeServer
     * using its shortId, and checkNotNull throws IllegalStateException for an entry without one.
     * Every item is marked server-side and ready; hasManifest is set only when a local
     * LandscapeInfo exists and has a manifest.
     */
    private fun parseServerItems(items: Array<ServerLocationInfo.LandscapeItem>?): MutableList<ServerLandscapeItem> {
        val serverLandscapeItems: MutableList<ServerLandscapeItem> = ArrayList()
        if (items == null) {
            return serverLandscapeItems
        }
        for (item in items) {
            val id = LandscapeServer.resolvePhotoLandscapeId(item.shortId)
            val landscapeItem = ServerLandscapeItem(id)
            landscapeItem.name = item.name
            landscapeItem.shortId = checkNotNull(item.shortId)
            landscapeItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(item.shortId)
            val landscapeInfo: LandscapeInfo? = LandscapeInfoCollection.getOrNull(id)
            landscapeItem.isServer = true
            landscapeItem.hasNightView = item.hasView(LandscapeViewInfo.ID_NIGHT)
            landscapeItem.isReady = true
            if (landscapeInfo != null && landscapeInfo.hasManifest) {
                landscapeItem.hasManifest = true
            }
            serverLandscapeItems.add(landscapeItem)
        }
        return serverLandscapeItems
    }

    private fun loadItems(): List<LandscapeItem> {
        val startTime = App.timeMillis

        // landscape items from the location's server info
        val landscapeItems = myLocationInfo.serverInfo.landscapeItems
        val serverItems = ArrayList<LandscapeItem>()
        val serverLandscapeItems = parseServerItems(landscapeItems)
        Log2.write("LocationLandscapeRepository",
            "loadItems: started. server info count ${landscapeItems?.size}"
        )
        serverItems.addAll(serverLandscapeItems)
        Log2.write("LocationLandscapeRepository",
            "loadItems: finished in ${App.timeMillis - startTime} ms with ${serverLandscapeItems.size} items"
        )
        return serverItems
    }

    /**
     * With no server entries the list comes back unchanged; otherwise one "near" category holding
     * all parsed items is appended, and the same list is returned.
     */
    override fun composeItemList(list: MutableList<CategoryItem>):MutableList<CategoryItem> {
        val categoryViewItem = CategoryItem(
            "near", Localizer.translate("Nearby")
        )
        val items = loadItems()
        if (!items.isEmpty()) {
            categoryViewItem.items.addAll(items)
        }
        if (items.isEmpty()) {
            return list
        }
        list.add(categoryViewItem)
        return list
    }

    /**
     * Must precede composeItemList; the stored object is read again at each call, not copied.
     */
    fun setLocationInfo(locationInfo: LocationInfo) {
        myLocationInfo = locationInfo
    }
}
