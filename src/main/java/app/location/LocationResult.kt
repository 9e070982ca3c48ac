package app.location

/**
 * What a location screen hands back: the location, and whether its properties or its name changed.
 */
class LocationResult {
    var locationId: String? = null
    var changed = false
    var renamed = false

    override fun toString(): String = "locationId=$locationId, changed=$changed, renamed=$renamed"
}
