/*
 * Serves the same byte array for every tile request and reports each request's zoom to an optional
 * listener.
 */
package app.tiles

import tileoverlay.model.TileProvider

class StaticTileProvider(private val tileBytes: ByteArray): TileProvider {
    var tileListener: ((Int) -> Unit)? = null
    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray? {

        tileListener?.invoke(zoom)
        return tileBytes
    }

    override fun dispose() {
    }
}
