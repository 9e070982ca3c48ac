package app.tiles

/**
 * The address of one map tile: its x, y and zoom on the tile grid, what it shows (mode, layer)
 * and the moment it shows. isFlagged and atThreshold are set by the tile repository while it
 * resolves a tile through its ancestors.
 */
class TileParams(
    @JvmField val x: Int,
    @JvmField val y: Int,
    @JvmField val zoom: Int,
    @JvmField val mode: String,
    @JvmField val layer: Layer,
    @JvmField val time: Long = 0L,
) {
    @JvmField var isFlagged = false
    @JvmField var atThreshold = false

    /** The tile of a radar frame. */
    constructor(item: TileItem, moment: DisplayBounds, api: RadarApi) : this(item.x, item.y, item.zoom, moment, api)

    constructor(x: Int, y: Int, zoom: Int, moment: DisplayBounds, api: RadarApi) : this(x, y, zoom, api.mode, api.layer, moment.time)

    constructor(params: TileParams) : this(params.x, params.y, params.zoom, params.mode, params.layer, params.time) {
        isFlagged = params.isFlagged
        atThreshold = params.atThreshold
    }

    fun tileX(): Int = x

    fun tileY(): Int = y

    fun zoom(): Int = zoom

    /**
     * The moment the tile shows, as the request names it.
     */
    fun time(): Time = Time(time)

    /**
     * What the server draws the tile from: the layer's image id.
     */
    fun options(): TileOptions = TileOptions(layer.id)

    class Time(private val gmt: Long) {
        fun value(): Long = gmt
    }

    /** A layer of tiles (the radar's image id) served by one source. */
    class Layer(@JvmField val id: Int, @JvmField val source: Source)

    class Source(@JvmField val id: String)

    override fun equals(other: Any?): Boolean {
        if (other !is TileParams) return false
        return x == other.x && y == other.y && zoom == other.zoom && mode == other.mode &&
            layer.id == other.layer.id && layer.source.id == other.layer.source.id && time == other.time
    }

    override fun hashCode(): Int = ((x * 31 + y) * 31 + zoom) * 31 + time.hashCode()

    override fun toString(): String = "x=$x,y=$y,zoom=$zoom,mode=$mode,layer=${layer.id},time=$time"
}
