package color

object ColorUtil {
    /** An opaque ARGB colour from an RGB one: 0xAF1900 gives 0xFFAF1900. */
    @JvmStatic
    fun rgbToArgb(rgb: Int): Int = rgb or -0x1000000

    /**
     * Fills [rgb] with the red, green and blue of the 0xRRGGBB [color], each 0..1.
     */
    @JvmStatic
    fun fillRgb(rgb: FloatArray, color: Int) {
        rgb[0] = ((color shr 16) and 0xff) / 255f
        rgb[1] = ((color shr 8) and 0xff) / 255f
        rgb[2] = (color and 0xff) / 255f
    }
}
