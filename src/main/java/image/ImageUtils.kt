package image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import java.io.ByteArrayOutputStream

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
}
