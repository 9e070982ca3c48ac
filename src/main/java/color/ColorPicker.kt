package color

import random.RandomSource

/**
 * Colours as 0xRRGGBB ints: random picks from palettes and channel arithmetic.
 */
object ColorPicker {

    /**
     * A random entry; repeated entries weigh the pick.
     */
    @JvmStatic
    fun pick(palette: IntArray): Int = palette[(RandomSource.nextFloat() * palette.size).toInt()]

    @JvmStatic
    fun pickColor(palette: IntArray): Int = pick(palette)

    /**
     * The 0xRRGGBB [color] with [alpha] (0..1) as 0xAARRGGBB.
     */
    @JvmStatic
    fun pick(color: Int, alpha: Float): Int = ColorTransform.withAlpha(color, alpha)

    @JvmStatic
    fun red(color: Int): Int = (color shr 16) and 0xFF

    @JvmStatic
    fun green(color: Int): Int = (color shr 8) and 0xFF

    @JvmStatic
    fun blue(color: Int): Int = color and 0xFF

    private fun rgb(r: Float, g: Float, b: Float): Int =
        (r.toInt().coerceIn(0, 255) shl 16) or (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)

    /**
     * Moves color toward target by ratio: 0 keeps color, 1 gives target.
     */
    @JvmStatic
    fun mix(color: Int, ratio: Float, target: Int): Int = rgb(
        red(color) + (red(target) - red(color)) * ratio,
        green(color) + (green(target) - green(color)) * ratio,
        blue(color) + (blue(target) - blue(color)) * ratio
    )

    /**
     * The color under a light of the given color, channel by channel: white light keeps it,
     * black light gives black.
     */
    @JvmStatic
    fun mix(color: Int, light: Int): Int = rgb(
        red(color) * red(light) / 255f,
        green(color) * green(light) / 255f,
        blue(color) * blue(light) / 255f
    )

    @JvmStatic
    fun multiply(color: Int, light: Int): Int = mix(color, light)

    @JvmStatic
    fun blend(from: Int, to: Int, ratio: Float): Int = mix(from, ratio, to)

    /**
     * Darker by ratio: 0.2 takes a fifth of each channel away.
     */
    @JvmStatic
    fun shade(color: Int, ratio: Float): Int = mix(color, ratio, 0x000000)

    /**
     * Mean of the three channels, from 0 (black) to 1 (white).
     */
    @JvmStatic
    fun brightness(color: Int): Float = (red(color) + green(color) + blue(color)) / (3 * 255f)
}
