/*
 * Works out how many fixed-size grid items fit across the screen and how wide each one should be.
 * getColumnCount measures the available side minus padding on both edges and hands it to
 * computeSpanCount, and getItemSize reuses that count to split the shorter screen side.
 */
package actionmenu

import android.content.Context
import android.content.res.Configuration
import app.state.Devices
import display.ScreenSize
import yo.app.R
import kotlin.math.floor
import kotlin.math.roundToInt

object GridSizer {
    fun getColumnCount(context: Context): Int {
        val sizePx = context.resources.getDimension(R.dimen.grid_item_size).roundToInt()
        val screenSize = ScreenSize.getSize(context)
        val minScreenSize = screenSize[0].coerceAtMost(screenSize[1])
        val spacing = context.resources.getDimensionPixelSize(R.dimen.grid_padding) * 2

        // Only a tablet in landscape uses screenSize[0]; every other case uses the shorter side,
        // so the count stays the same when a phone rotates.
        return if (Devices.isTablet() && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            computeSpanCount(screenSize[0] - spacing, sizePx)
        } else {
            computeSpanCount(minScreenSize - spacing, sizePx)
        }
    }

    fun getItemSize(context: Context): Int {
        val columns = getColumnCount(context)
        val screenSize = ScreenSize.getSize(context)
        // Divides the unpadded shorter side, even when the column count came from screenSize[0].
        return screenSize[0].coerceAtMost(screenSize[1]) / columns
    }

    /**
     * With width 1000 and sizePx 300, quotient is 3.33, so the result is 3 columns.
     */
    private fun computeSpanCount(widthSize: Int, sizePx: Int): Int {
        val width = widthSize.toFloat()
        val quotient = width / sizePx
        val integerPart = floor(quotient)
        val fractionalPart = quotient % 1

        // Since the fraction is always below 1, this truncates to integerPart: 760 / 300 = 2.53
        // gives 2.
        var spanCount = (integerPart + fractionalPart.coerceAtLeast(0.25f)).toInt()
        // With width 1000 and sizePx 260, quotient is 3.85, so the result is 4 columns.
        if (fractionalPart > 0.75) {
            spanCount = (integerPart + 1 + 0.25f).toInt()
        }

        return spanCount
    }
}
