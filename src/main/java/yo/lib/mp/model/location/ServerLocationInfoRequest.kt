package yo.lib.mp.model.location

/** A request for a location's server info, by id or by coordinates. */
class ServerLocationInfoRequest private constructor(
    val id: String?,
    val latitude: Float,
    val longitude: Float,
) {
    constructor(id: String) : this(id, Float.NaN, Float.NaN)

    constructor(latitude: Float, longitude: Float) : this(null, latitude, longitude)

    var isBackground = false
    var isForceUpdate = false
    @JvmField
    var clientItem: String? = null

    companion object {
        /** No id and no coordinates: the server answers with the place of the caller's IP address. */
        fun byIp(): ServerLocationInfoRequest = ServerLocationInfoRequest(null, Float.NaN, Float.NaN)
    }

    fun haveCoordinates(): Boolean = !latitude.isNaN() && !longitude.isNaN()

    override fun toString(): String =
        "id=$id, latitude=$latitude, longitude=$longitude, background=$isBackground, forceUpdate=$isForceUpdate, clientItem=$clientItem"
}
