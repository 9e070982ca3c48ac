/*
 * Picks a layout tier once per process and keeps it in the lazy dpi value. The tier is an index
 * into ScreenDensity's scales: the first scale whose product with a threshold exceeds the screen's
 * shorter side. The threshold depends on the Devices override flags and, for overrideA alone, on
 * the screen's size in inches and its aspect ratio.
 */
package app.state

import android.content.Context

import kotlin.math.max
import kotlin.math.min

import rs.lib.mp.pixi.ScreenDensity

import app.common.AppContext
import app.common.DebugFlags

import app.display.DisplayUtils2

object LayoutTierCalculator {

    /**
     * Once a session has started, the tier comes from DebugFlags.lastOrientation instead of being
     * measured, and reading dpi throws IllegalStateException if that is still -1.
     */
    private val dpiProvider: Lazy<Int> = lazy {
        if (DebugFlags.sessionStarted) {
            if (DebugFlags.lastOrientation != -1) {
                DebugFlags.lastOrientation
            } else {
                error("MpDebug.DPI must be set")
            }
        } else {
            computeLayoutTier(AppContext.instance.getContext())
        }
    }

    val dpi: Int
        get() = dpiProvider.value

    /**
     * Picks the index of the density scale that fits the current screen size.
     */
    private fun computeLayoutTier(context: Context): Int {
        // No override uses 460, overrideB (alone or with overrideA) uses 950, and overrideA alone
        // depends on the screen.
        return when {
            Devices.isNotOverridden() -> tierByScale(460f)
            Devices.isOverrideB() -> tierByLargeScale()
            else -> {
                if (DisplayUtils2.getScreenSizeInches(context) < 8.0) {
                    val aspectScreenRatio = max(
                        Devices.width.toDouble() / Devices.height,
                        Devices.height.toDouble() / Devices.width
                    )
                    // For a 1080x2400 screen the ratio is about 2.22, so 700 applies; for
                    // 1536x2048 it is about 1.33, so 780.
                    val scale = if (aspectScreenRatio < 1.5) 780f else 700f
                    tierByScale(scale)
                } else {
                    tierByLargeScale()
                }
            }
        }
    }

    private fun tierByLargeScale(): Int {
        val minSide = min(Devices.width, Devices.height).toFloat()
        for (i in 0 until ScreenDensity.INSTANCE.getScales().size) {
            if (minSide < ScreenDensity.INSTANCE.getScales()[i] * 950f) return i
        }
        // Returned when the shorter side reaches or passes every scale times 950.
        return 5
    }

    private fun tierByScale(scale: Float): Int {
        val minSide = min(Devices.width, Devices.height).toFloat()
        for (i in 0 until ScreenDensity.INSTANCE.getScales().size) {
            if (minSide < ScreenDensity.INSTANCE.getScales()[i] * scale) return i
        }
        return 5
    }
}
