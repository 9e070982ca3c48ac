/*
 * Crops a bitmap to its centered square and paints that square into a new bitmap as an antialiased
 * filled circle, as a Picasso transformation. The source and the intermediate square both end up
 * recycled, so the caller must use only the returned bitmap.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

class CircleTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size: Int = Math.min(source.getWidth(), source.getHeight())
        // The offsets center the square: a 200x100 source gives size 100, x 50 and y 0.
        val x: Int = (source.getWidth() - size) / 2
        val y: Int = (source.getHeight() - size) / 2

        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap can hand back the source itself when the crop covers all of it, and
        // recycling it here would then destroy the pixels the shader still needs.
        if (squaredBitmap != source) {
            source.recycle()
        }

        // Reads the config of the square, which is never recycled here; the output has the same size
        // as the square.
        val bitmap = Bitmap.createBitmap(size, size, checkNotNull(squaredBitmap.getConfig()))

        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.setShader(shader)
        paint.setAntiAlias(true)

        // A radius of half the size fits the circle exactly inside the square, so the CLAMP shader
        // only samples inside the bitmap.
        val r: Float = size / 2f
        canvas.drawCircle(r, r, r, paint)

        squaredBitmap.recycle()
        return bitmap
    }

    /**
     * Picasso uses this key to tell this transformation's results apart in its cache.
     */
    override fun key(): String {
        return "circle"
    }

}
