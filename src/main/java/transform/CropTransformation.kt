package transform

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that cuts a margin off an image: dx pixels off the left or right edge
 * (both for ALL) and dy pixels off the top or bottom (both for ALL). A margin larger than the
 * image leaves it as it is.
 */
class CropTransformation(private val dx: Int, private val dy: Int, private val side: Side) : Transformation {
    enum class Side { LEFT, RIGHT, TOP, BOTTOM, ALL }

    override fun transform(source: Bitmap): Bitmap {
        val left = if (side == Side.LEFT || side == Side.ALL) dx else 0
        val right = if (side == Side.RIGHT || side == Side.ALL) dx else 0
        val top = if (side == Side.TOP || side == Side.ALL) dy else 0
        val bottom = if (side == Side.BOTTOM || side == Side.ALL) dy else 0
        val width = source.width - left - right
        val height = source.height - top - bottom
        if (width <= 0 || height <= 0 || (width == source.width && height == source.height)) return source
        val result = Bitmap.createBitmap(source, left, top, width, height)
        source.recycle()
        return result
    }

    override fun key(): String = "crop($dx,$dy,$side)"
}
