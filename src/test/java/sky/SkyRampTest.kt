package sky

import app.theme.SkyPaletteRamp
import gradient.GradientUtils
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The sky's colours by the sun's elevation: the palette at a key, the palettes mixed stop by stop
 * between two keys, and fresh stops on every call (the sky model tints the stops it gets).
 */
class SkyRampTest {
    private val ramp = SkyPaletteRamp()

    @Test
    fun belowTheFirstKeyTheFirstPaletteIsUsed() {
        val points = ramp.computePoints(-40f)
        assertEquals(listOf(0f, 255f, 255f), points.map { it.position })
        assertEquals(listOf(2585, 6500, 6500), points.map { it.color })
    }

    @Test
    fun betweenTwoKeysThePalettesAreMixedAtEveryStopOfEither() {
        // Halfway between the keys -15 and -8, whose palettes have stops at 0, 255 and 0, 125, 255.
        val points = ramp.computePoints(-11.5f)
        assertEquals(listOf(0f, 125f, 255f), points.map { it.position })
        assertEquals(2585, points[0].color)
        assertEquals(GradientUtils.mix(6500, 19325, 0.5f), points[2].color)
        // At 125 the first palette is read between its stops at 0 and 255.
        val first = GradientUtils.mix(2585, 6500, 125f / 255f)
        assertEquals(GradientUtils.mix(first, 6495, 0.5f), points[1].color)
    }

    @Test
    fun changingTheReturnedStopsLeavesTheRampAsItWas() {
        // Below the first key the ramp's own palette is the answer, so it must come as a copy.
        ramp.computePoints(-40f).forEach { it.color = 0xff0000 }
        assertEquals(listOf(2585, 6500, 6500), ramp.computePoints(-40f).map { it.color })
    }
}
