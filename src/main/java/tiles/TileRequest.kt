/*
 * Tile task whose result is a byte array, tied to its TileParams; toString reports params, success
 * and whether data is non-empty.
 */
package tiles

import app.tiles.TileParams

abstract class TileRequest(val tileParams: TileParams) : TileTask<ByteArray>() {
    override fun toString(): String {
        val hasData = getData()?.isNotEmpty() ?: false
        return "$tileParams, success=${isSuccess()}, hasData=${hasData}"
    }
}
