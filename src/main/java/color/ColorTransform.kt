package color

import kotlin.math.max
import kotlin.math.min

/**
 * Fills colour transforms (FloatArray(8): red, green, blue and alpha multipliers, then red,
 * green, blue and alpha offsets) from colours.
 */
object ColorTransform {
    /**
     * 0xAARRGGBB from a 0xRRGGBB [color] and an [alpha] in 0..1.
     */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int {
        val a = (min(1f, max(0f, alpha)) * 255f + 0.5f).toInt()
        return (a shl 24) or (color and 0xffffff)
    }

    /**
     * Multiplies by [color] and mixes in the 0xAARRGGBB [addColor] by its alpha.
     */
    @JvmStatic
    fun tint(ct: FloatArray, color: Int, addColor: Int) {
        val a = ((addColor ushr 24) and 0xff) / 255f
        for (i in 0..2) {
            val shift = 16 - 8 * i
            ct[i] = ((color shr shift) and 0xff) / 255f * (1f - a)
            ct[i + 4] = ((addColor shr shift) and 0xff) / 255f * a
        }
        ct[3] = 1f
        ct[7] = 0f
    }

    /**
     * Like [tint], with the alpha multiplier set to [alpha].
     */
    @JvmStatic
    fun fillColor(ct: FloatArray, color: Int, addColor: Int, alpha: Float) {
        tint(ct, color, addColor)
        ct[3] = alpha
    }

    /**
     * The colour (0xRRGGBB) of light at [kelvin] degrees: reddish at 2000, white near 6500, bluish
     * above.
     */
    @JvmStatic
    fun colorForTemperature(kelvin: Float): Int {
        val t = kelvin / 100f
        val r = if (t <= 66f) 255f else 329.69873f * Math.pow((t - 60f).toDouble(), -0.1332047592).toFloat()
        val g = if (t <= 66f) 99.4708f * kotlin.math.ln(t) - 161.11957f
        else 288.12216f * Math.pow((t - 60f).toDouble(), -0.0755148492).toFloat()
        val b = when {
            t >= 66f -> 255f
            t <= 19f -> 0f
            else -> 138.51773f * kotlin.math.ln(t - 10f) - 305.0448f
        }
        fun channel(v: Float) = min(255, max(0, v.toInt()))
        return (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
    }
}

/**
 * A new identity colour transform.
 */
fun createColorTransform(): FloatArray = ColorTransformUtil.create()
