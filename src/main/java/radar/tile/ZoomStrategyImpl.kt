/*
 * Converts tile coordinates between zoom levels, where each zoom step halves or doubles x and y:
 * it finds an ancestor by integer division, upscales a source tile by cropping its matching
 * sub-square, and lists every descendant tile at a deeper zoom.
 */
package radar.tile

import app.tiles.TileParams
import image.ImageUtils
import java.util.ArrayList

class ZoomStrategyImpl : TileZoomStrategy {
    override fun getAncestorParams(params: TileParams, zoom: Int): TileParams {
        // Infix shl binds looser than minus, so this is 1 shl (zoom difference); e.g. zoom 6 to 4
        // gives scale 4, and x 13 maps to 3.
        val scale = 1 shl params.zoom - zoom
        val x = params.x / scale
        val y = params.y / scale
        return TileParams(x, y, zoom, params.mode, params.layer)
    }

    override fun upscaleTile(targetParams: TileParams, sourceTile: Tile2): Tile2 {
        val sourceZoom = sourceTile.params.zoom
        val targetZoom = targetParams.zoom

        if (targetZoom < sourceZoom || targetZoom < 1) {
            throw IllegalStateException("Invalid target zoom level")
        }

        // For source zoom 4 and target 6, scale is 4, size 64, and x 13 gives offset 13 - 12 = 1,
        // always in 0 until scale.
        val scale = 1 shl targetZoom - sourceZoom
        val size = 256 / scale
        val x = targetParams.x
        val y = targetParams.y
        val parentX = targetParams.x / scale
        val parentY = targetParams.y / scale
        val bytes = ImageUtils.cropAndScale(sourceTile.data, x - parentX * scale, y - parentY * scale, size)
        return Tile2(targetParams, bytes)
    }

    companion object {
        fun getSubTiles(sourceParams: TileParams, zoom: Int): List<TileParams> {
            if (sourceParams.zoom > zoom) {
                throw Error("Not supported")
            }
            if (sourceParams.zoom == zoom) {
                return listOf(
                    TileParams(
                        sourceParams
                    )
                )
            }
            // Yields scale*scale tiles, x-major; e.g. (3,5) one zoom deeper gives x 6..7 by y
            // 10..11.
            val scale = 1 shl zoom - sourceParams.zoom
            val list = ArrayList<TileParams>(scale * scale)
            var x = sourceParams.x * scale
            val xEnd = x + scale
            val yStart = sourceParams.y * scale
            val yEnd = scale + yStart
            while (x < xEnd) {
                for (y in yStart until yEnd) {
                    list.add(TileParams(x, y, zoom, sourceParams.mode, sourceParams.layer))
                }
                x++
            }

            return list
        }
    }
}
