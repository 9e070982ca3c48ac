package color

object ColorUtil {
    /** An opaque ARGB colour from an RGB one: 0xAF1900 gives 0xFFAF1900. */
    @JvmStatic
    fun rgbToArgb(rgb: Int): Int = rgb or -0x1000000
}
