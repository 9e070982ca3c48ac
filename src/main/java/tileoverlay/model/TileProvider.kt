package tileoverlay.model

/**
 * Gives the bytes of a map tile (x, y at a zoom level) to a tile overlay; null when there is none.
 */
interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): ByteArray?
    fun dispose()
}
