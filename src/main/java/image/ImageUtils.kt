package image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import java.io.ByteArrayOutputStream
import radar.tile.Tile2

object ImageUtils {
    private const val TILE_SIZE = 256

    /**
     * Cuts the square at column x, row y (each `size` px) out of an encoded 256 px tile and scales
     * it back to 256 px, encoded as PNG. Undecodable data comes back as it was.
     */
    @JvmStatic
    fun cropAndScale(bytes: ByteArray, x: Int, y: Int, size: Int): ByteArray {
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        val target = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        val from = Rect(x * size, y * size, (x + 1) * size, (y + 1) * size)
        android.graphics.Canvas(target).drawBitmap(source, from, Rect(0, 0, TILE_SIZE, TILE_SIZE), null)
        val out = ByteArrayOutputStream()
        target.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /**
     * Draws square tiles of one zoom that together cover one tile of a lower zoom into a single
     * 256 px tile, each at its place on the grid, encoded as PNG. Undecodable tiles leave their
     * square empty.
     */
    @JvmStatic
    fun combine(tiles: List<Tile2>): ByteArray {
        val minX = tiles.minOf { it.params.x }
        val minY = tiles.minOf { it.params.y }
        var scale = 1
        while (scale * scale < tiles.size) scale *= 2
        val size = TILE_SIZE / scale
        val target = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(target)
        for (tile in tiles) {
            val bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.size) ?: continue
            val left = (tile.params.x - minX) * size
            val top = (tile.params.y - minY) * size
            canvas.drawBitmap(bitmap, null, Rect(left, top, left + size, top + size), null)
        }
        val out = ByteArrayOutputStream()
        target.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }
}
