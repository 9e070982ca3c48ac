package app.tiles

/**
 * How the server is to draw a tile: from which of its radar images (the layer's image id, which
 * the tile request sends as the "id" query).
 */
class TileOptions(private val imageId: Int) {
    fun scale(): Int = imageId
}
