/*
 * Records which parts of one location's info changed, as boolean flags plus the landscape items
 * that are new or need reloading. toString lists only the flags that are set, then each item's
 * shortId, version and name on its own line.
 */
package yo.lib.mp.model.location

class LocationInfoDelta(val id: String) {
    @JvmField
    var all = false
    var server = false
    var landscape = false
    var stationInfo = false
    val landscapeItems: MutableList<ServerLocationInfo.LandscapeItem> = ArrayList()

    override fun toString(): String {
        var out = "id=$id"
        if (all) out += ", all"
        if (server) out += ", server"
        if (landscape) out += ", landscape"
        if (stationInfo) out += ", stationInfo"
        if (landscapeItems.size != 0) {
            out += ", landscapeItems...\n"
            for (item in landscapeItems) {
                out += "${item.shortId}/version=${item.version}/${item.name}\n"
            }
        }
        return out
    }
}
