package util

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Number rounding and formatting.
 */
object NumberUtils {

    /**
     * Drops the fraction: 12.7 gives 12, -12.7 gives -12.
     */
    @JvmStatic
    fun toInt(value: Double): Int = value.toInt()

    @JvmStatic
    fun toInt(value: Float): Int = value.toInt()

    /**
     * Nearest whole number; halves round up.
     */
    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()

    @JvmStatic
    fun roundToInt(value: Double): Int = value.roundToInt()

    /** A whole number is its own nearest one. */
    @JvmStatic
    fun roundToInt(value: Int): Int = value

    @JvmStatic
    fun round(value: Float): Float = value.roundToInt().toFloat()

    @JvmStatic
    fun round(value: Double): Double = value.roundToInt().toDouble()

    /**
     * A size in whole pixels.
     */
    @JvmStatic
    fun roundPx(value: Float): Int = value.roundToInt()

    /**
     * At least two digits, as in dates and times: 5 gives "05", 12 gives "12".
     */
    @JvmStatic
    fun twoDigits(value: Int): String = if (value in 0..9) "0$value" else value.toString()

    /**
     * At most two decimals and no trailing zeros, with "." as the separator: 12.5 gives "12.5",
     * 3.0 gives "3".
     */
    @JvmStatic
    fun format(value: Float): String {
        val text = String.format(Locale.US, "%.2f", value)
        return text.trimEnd('0').trimEnd('.')
    }

    /**
     * The density bucket (ScreenDensity) whose scale pads each rendered glyph: mdpi, one pixel a
     * dp.
     */
    @JvmStatic
    fun paddingDp(): Int = 1
}
