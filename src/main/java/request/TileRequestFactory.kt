package request

import app.tiles.TileParams
import tiles.TileRequest

/** Makes the download request for one tile (the radar's is RallelixRequestFactory.createRequest). */
fun interface TileRequestFactory {
    fun createRequest(params: TileParams): TileRequest
}
