package exif

import android.media.ExifInterface
import java.io.InputStream

/**
 * Reads the rotation a photo's EXIF orientation asks for.
 */
object ExifReader {
    /**
     * The EXIF orientation tag (1..8); 1 (normal) when the stream has none.
     */
    @JvmStatic
    fun readOrientation(stream: InputStream): Int =
        ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

    /**
     * 0, 90, 180 or 270 degrees clockwise; 0 when the stream has no orientation.
     */
    @JvmStatic
    fun readRotation(stream: InputStream): Int {
        return when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
            else -> 0
        }
    }
}
